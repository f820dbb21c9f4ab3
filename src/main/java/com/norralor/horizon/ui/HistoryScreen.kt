/*
 * Shows the view model's saved library as a list and, once a row is tapped, lays a detail view for
 * that entry on top of it. HistoryScreen keeps the opened entry in local state. Tapping a row sets
 * it, and both the back gesture and the detail's back action clear it, which removes the detail.
 * LibraryDetail resolves the entry's stored files through LibraryStore and shows either a video
 * cover that switches to a player or a swipeable pager of images, plus delete, save-again, share
 * and open-source actions. shareFiles turns local files into FileProvider content URIs and hands
 * them to the system chooser.
 */
package com.norralor.horizon.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MotionPhotosOn
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.norralor.horizon.ClipViewModel
import com.norralor.horizon.R
import com.norralor.horizon.data.LibraryEntry
import com.norralor.horizon.data.LibraryStore
import com.norralor.horizon.model.Platform
import com.norralor.horizon.model.describe
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** The History library: the list of saves, or the detail screen of the opened one. */
@Composable
fun HistoryScreen(vm: ClipViewModel) {
    // Holds the entry whose detail is shown, and null means only the list is visible; because it
    // lives in remember, it resets when HistoryScreen leaves composition.
    var open by remember { mutableStateOf<LibraryEntry?>(null) }
    val ctx = LocalContext.current

    // The subtitle is dropped for an empty library; otherwise the plural resource gets the count
    // twice, once to pick the plural form and once as the format argument, so 3 saves selects the
    // form for 3 and fills in 3.
    HorizonScreen(
        title = stringResource(R.string.tab_history),
        subtitle = if (vm.library.isEmpty()) null
        else pluralStringResource(R.plurals.saves, vm.library.size, vm.library.size),
    ) {
        if (vm.library.isEmpty()) {
            HorizonCard(content = `ComposableSingletons$HistoryScreenKt`.emptyHistory)
        } else {
            HorizonCard {
                // Rows follow the order of vm.library, and a divider goes before every row but the
                // first, so n entries get n-1 dividers, each indented 92dp.
                vm.library.forEachIndexed { i, e ->
                    if (i > 0) CardDivider(indent = 92.dp)
                    ListRow(
                        title = e.displayTitle(ctx),
                        subtitle = "${e.author} · ${stringResource(e.platform.nameRes)} · " +
                                DateUtils.getRelativeTimeSpanString(e.date),
                        leading = {
                            Box(contentAlignment = Alignment.TopStart) {
                                // With no thumbnail the model is null and only the faint rounded
                                // background shows; otherwise the thumbnail name is resolved to a
                                // file through LibraryStore.
                                AsyncImage(
                                    model = e.thumbnail?.let { LibraryStore.file(ctx, e, it) },
                                    contentDescription = null, contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(width = 52.dp, height = 68.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Color.White.copy(alpha = 0.05f)),
                                )
                                // isVideo is checked first, so an entry flagged both video and
                                // live shows the camera badge; entries with neither flag get the
                                // image badge.
                                Icon(
                                    if (e.isVideo) Icons.Filled.Videocam
                                    else if (e.isLive) Icons.Filled.MotionPhotosOn
                                    else Icons.Filled.Image,
                                    contentDescription = null, tint = Color.White,
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(4.dp)
                                        .size(14.dp),
                                )
                            }
                        },
                        onClick = { open = e },
                    )
                }
            }
        }
    }

    // The detail is composed after the list in the same parent, so it draws on top; BackHandler is
    // registered only while an entry is open, so back closes the detail instead of leaving the
    // screen.
    open?.let { e ->
        BackHandler { open = null }
        LibraryDetail(vm, e, onClose = { open = null })
    }
}

@Composable
private fun LibraryDetail(vm: ClipViewModel, e: LibraryEntry, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying remember on the entry resolves its files once and recomputes them only when a
    // different entry is opened.
    val files = remember(e) { e.files.map { LibraryStore.file(ctx, e, it.name) } }
    val title = remember(e) { e.displayTitle(ctx) }
    // playing switches the video area from cover to player; working disables the save button while
    // a resave runs; feedback holds the last save message; aspect is the media ratio, null until
    // the cover or player reports one.
    var playing by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var aspect by remember { mutableStateOf<Float?>(null) }
    // The page count is at least 1, so an entry with no files still gets one page, where getOrNull
    // hands Cover a null file.
    val pagerState = rememberPagerState { files.size.coerceAtLeast(1) }

    // Delete removes the entry through the view model and then closes the detail, so the view does
    // not stay on a removed entry.
    HorizonScreen(
        title = title,
        subtitle = e.author,
        onBack = onClose,
        actions = {
            ToolbarButton(Icons.Filled.Delete, onClick = {
                vm.delete(e); onClose()
            })
        },
    ) {
        Box(
            modifier = Modifier.mediaFrame(aspect),
            contentAlignment = Alignment.TopStart,
        ) {
            // A video with at least one file plays its first file; a video entry with no files
            // falls through to the pager branch.
            if (e.isVideo && files.isNotEmpty()) {
                if (playing) {
                    // progressiveStream is false only for YouTube saves, and onReady replaces the
                    // frame ratio with the one the player reports.
                    VideoPlayer(
                        url = Uri.fromFile(files.first()).toString(),
                        modifier = Modifier.fillMaxSize(),
                        title = title,
                        author = e.author,
                        cover = e.thumbnail?.let { t ->
                            Uri.fromFile(LibraryStore.file(ctx, e, t)).toString()
                        },
                        progressiveStream = e.platform != Platform.YOUTUBE,
                        onReady = { aspect = it },
                    )
                } else {
                    Cover(e.thumbnail?.let { LibraryStore.file(ctx, e, it) }, { aspect = it })
                    // Playback.startNext is set before playing turns true, so it is already set
                    // when VideoPlayer is first composed.
                    PlayButton(null, modifier = Modifier.align(Alignment.Center)) {
                        Playback.startNext = true
                        playing = true
                    }
                }
            } else {
                // Only page 0 reports its ratio, so the frame's aspect follows the first image and
                // stays fixed while swiping.
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { idx ->
                    Cover(files.getOrNull(idx), onRatio = { if (idx == 0) aspect = it })
                }
                // The live badge follows the current page: it shows only when that page's file has
                // a motion value, so in a mixed carousel it comes and goes while paging.
                if (e.files.getOrNull(pagerState.currentPage)?.motion != null) {
                    Pill(stringResource(R.string.live), modifier = Modifier.align(Alignment.BottomStart).padding(14.dp), icon = Icons.Filled.MotionPhotosOn, tint = true)
                }
            }
        }

        HorizonCard {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleLarge,
                    color = Palette.text, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Text(e.author, style = MaterialTheme.typography.bodyMedium, color = Palette.accent)
                // The caption is skipped when empty or identical to the title, to avoid showing
                // the same text twice.
                if (e.caption.isNotEmpty() && e.caption != title) {
                    Text(e.caption, style = MaterialTheme.typography.bodyMedium, color = Palette.text2)
                }
                // Formats the epoch milliseconds in e.date as a medium date with a short time, in
                // the default locale.
                val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(e.date))
                Text(stringResource(R.string.saved_on, stringResource(e.platform.nameRes), fmt),
                    style = MaterialTheme.typography.bodySmall, color = Palette.text3)
            }
        }

        // Save again: re-copies to the system gallery.
        HorizonButton(
            title = stringResource(if (working) R.string.saving else R.string.save_again),
            icon = Icons.Filled.Download,
            primary = true,
            enabled = !working,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                working = true; feedback = null
                scope.launch {
                    // try/catch is an expression here: feedback gets the success string if resave
                    // returns or the exception's description if it throws, and working is reset
                    // after either outcome.
                    feedback = try {
                        vm.resave(e)
                        ctx.getString(R.string.saved_to_gallery)
                    } catch (x: Exception) {
                        x.describe(ctx)
                    }
                    working = false
                }
            },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Shares every resolved file of the entry, typed by whether it is a video.
            HorizonButton(
                title = stringResource(R.string.share), icon = Icons.Filled.Share,
                modifier = Modifier.weight(1f),
                onClick = { shareFiles(ctx, files, isVideo = e.isVideo) },
            )
            HorizonButton(
                title = stringResource(R.string.original), icon = Icons.AutoMirrored.Filled.OpenInNew,
                modifier = Modifier.weight(1f),
                onClick = {
                    runCatching {
                        // runCatching swallows any failure, such as no app able to view the source
                        // URI, so the tap then does nothing.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(e.source))
                        )
                    }
                },
            )
        }
        // The message stays below the buttons until the next save attempt clears it.
        feedback?.let {
            Text(it, color = Palette.text2, modifier = Modifier.fillMaxWidth(),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
    }
}

fun shareFiles(context: Context, files: List<File>, isVideo: Boolean) {
    // With nothing to share it returns without launching any intent.
    if (files.isEmpty()) return
    // Each file becomes a content URI under the authority packageName plus ".files", which must
    // match a FileProvider declared by the app; getUriForFile throws for a file outside that
    // provider's configured paths.
    val uris = ArrayList(files.map {
        FileProvider.getUriForFile(context, "${context.packageName}.files", it)
    })
    // ACTION_SEND_MULTIPLE is used even for a single file, the MIME type is a wildcard chosen by
    // media kind, and the read-grant flag lets the receiving app open the URIs.
    val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = if (isVideo) "video/*" else "image/*"
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping the send intent in a chooser makes the user pick the target app each time.
    context.startActivity(Intent.createChooser(send, null))
}
