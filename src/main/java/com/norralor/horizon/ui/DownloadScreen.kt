/*
 * Renders the download screen: a link entry card, a fetch indicator, an error card, and the result
 * with its media preview and save and share buttons, plus a verification dialog above everything.
 * Each composable reads ClipViewModel state directly and sends user actions back as vm calls, so
 * the screen has no separate UI model. Result keeps its own local state: the media frame ratio,
 * the photo pager position and a flag for a pending share. Sharing runs in a set order:
 * vm.shareReady is consumed, the share sheet opens, and the next ON_RESUME reports
 * vm.shareFinished.
 */
package com.norralor.horizon.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MotionPhotosOn
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.norralor.horizon.ClipViewModel
import com.norralor.horizon.R
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Platform

/**
 * Top-level screen. Visibility of each section depends only on vm.isFetching, vm.error, vm.item
 * and vm.verification, so these can overlap: an error card can appear above a result.
 */
@Composable
fun DownloadScreen(vm: ClipViewModel) {
    val focus = LocalFocusManager.current
    // Read once per recomposition, so the badge and the result section both use the same item.
    val item = vm.item
    // The platform badge is hidden while fetching, so the previous item's platform is not shown
    // during a new lookup; a null item or platform also gives no badge.
    HorizonScreen(
        title = stringResource(R.string.app_name),
        subtitle = stringResource(R.string.tagline),
        badge = if (vm.isFetching) null else item?.platform?.let { stringResource(it.nameRes) },
    ) {
        // Clearing focus first closes the keyboard before the fetch starts.
        LinkCard(vm, onGo = { focus.clearFocus(); vm.fetch() })

        // Fades the finding card in while a fetch runs and out when it ends.
        AnimatedVisibility(vm.isFetching, enter = fadeIn(), exit = fadeOut(), content = `ComposableSingletons$DownloadScreenKt`.findingCard)

        vm.error?.let { error ->
            HorizonCard {
                Row(
                    Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        Icons.Filled.Warning, contentDescription = null,
                        tint = Palette.yellow,
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(
                        error,
                        color = Palette.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // The result shows only when an item exists and no fetch is running, and grows from 96%
        // scale as it fades in.
        AnimatedVisibility(
            item != null && !vm.isFetching,
            enter = fadeIn() + scaleIn(initialScale = 0.96f),
            exit = fadeOut(),
        ) {
            // AnimatedVisibility keeps composing its content during the exit animation, so item
            // can already be null here and needs the null check.
            item?.let { Result(vm, it) }
        }
    }

    // Composed outside HorizonScreen, so it sits over the whole screen. Retry clears the request
    // before fetching again; dismiss only clears it.
    vm.verification?.let {
        VerifyDialog(it, onRetry = { vm.verification = null; vm.fetch() }, onDismiss = { vm.verification = null })
    }
}

/**
 * Link input card: a single-line URL field with a clear button, then a row with Paste and Get
 * buttons.
 */
@Composable
private fun LinkCard(vm: ClipViewModel, onGo: () -> Unit) {
    val focus = LocalFocusManager.current
    val clipboard = LocalClipboardManager.current

    HorizonCard {
        Row(
            Modifier.padding(start = 24.dp, top = 18.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Link, contentDescription = null, tint = Palette.text2)
            Spacer(Modifier.width(14.dp))
            Box(Modifier.weight(1f)) {
                // BasicTextField has no placeholder of its own, so the hint is drawn underneath it
                // in the same Box while the link is empty.
                if (vm.link.isEmpty()) {
                    Text(
                        stringResource(R.string.paste_hint),
                        color = Palette.text3,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Edits go straight into vm.link, and the keyboard's Go action runs the same onGo
                // as the Get button.
                BasicTextField(
                    value = vm.link,
                    onValueChange = { vm.link = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Palette.text),
                    cursorBrush = SolidColor(Palette.accent),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = { onGo() }),
                )
            }
            // The clear button shows only when there is text. It has no ripple, and tapping it
            // empties vm.link, which also shows the hint again.
            if (vm.link.isNotEmpty()) {
                Icon(
                    Icons.Filled.Cancel,
                    contentDescription = null,
                    tint = Palette.text3,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { vm.link = "" },
                )
            }
        }

        Row(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An empty clipboard gives null and the tap does nothing. Otherwise the pasted text is
            // passed straight to vm.fetch, and vm.link is not set here.
            HorizonButton(
                stringResource(R.string.paste),
                icon = Icons.Filled.ContentPaste,
                onClick = {
                    clipboard.getText()?.let { text ->
                        focus.clearFocus()
                        vm.fetch(text.text)
                    }
                },
            )
            // Enabled only when the link has non-whitespace text and no fetch is running. Its
            // weight makes it fill the rest of the row beside Paste.
            HorizonButton(
                stringResource(R.string.get),
                icon = Icons.Filled.ArrowDownward,
                primary = true,
                enabled = vm.link.isNotBlank() && !vm.isFetching,
                modifier = Modifier.weight(1f),
                onClick = onGo,
            )
        }
    }
}

/**
 * Result view for one fetched item: the media frame (video player, cover with play button, or
 * photo pager), the details card, and the save and share actions.
 */
@Composable
private fun Result(vm: ClipViewModel, item: MediaItem) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Long-press haptic whenever the saved flag is set.
    LaunchedEffect(vm.saved) {
        // The effect restarts on each change of vm.saved. It fires on first composition if the
        // item is already saved, and does nothing when the flag returns to false.
        if (vm.saved) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // Keyed by item.id, so a new item starts with no ratio and mediaFrame falls back to its
    // default until a cover or the player reports one.
    val frameRatio = remember(item.id) { mutableStateOf<Float?>(null) }
    // At least one page, so a video or an item with imageCount 0 still gets a valid pager state; 0
    // becomes 1.
    val pages = rememberPagerState { item.imageCount.coerceAtLeast(1) }
    // The display title is built once per item, not on every recomposition.
    val title = remember(item) { item.displayTitle(context) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The frame's shape follows frameRatio, which is filled in later by whichever media loads.
        Box(
            Modifier
                .mediaFrame(frameRatio.value),
        ) {
            // The resolved stream once playback was requested, otherwise the cover
            // with a play button.
            if (item.isVideo && vm.playback != null && vm.playRequested) {
                // The non-null check on vm.playback in the condition is what allows the unwrap
                // here. Only non-YouTube items are treated as progressive streams.
                VideoPlayer(
                    url = vm.playback!!,
                    modifier = Modifier.fillMaxSize(),
                    platform = item.platform,
                    title = title,
                    author = item.author,
                    cover = item.cover,
                    progressiveStream = item.platform != Platform.YOUTUBE,
                    // The reported aspect ratio resizes the media frame.
                    onReady = { frameRatio.value = it },
                    onFailed = vm::streamFailed,
                )
            } else if (item.isVideo) {
                // The cover reports its ratio so the frame already has the right shape before
                // playback starts.
                Cover(item.cover, onRatio = { frameRatio.value = it })
                // Enabled when the ViewModel is idle, or even while busy if the item already
                // carries a playable stream. A non-null loading value swaps the icon for a
                // progress ring.
                PlayButton(
                    loading = vm.loadingVideo,
                    enabled = !vm.isBusy || item.playable != null,
                    modifier = Modifier.align(Alignment.Center),
                    onClick = { vm.playVideo() },
                )
            } else {
                // Photo pager. Only page 0 sets the ratio, so swiping to a photo of a different
                // shape does not resize the frame.
                HorizontalPager(
                    state = pages,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    Cover(item.photos.getOrNull(page)?.url, onRatio = {
                        if (page == 0) frameRatio.value = it
                    })
                }
                // The Live pill follows the current page. getOrNull gives no pill when that page
                // has no photo entry.
                if (item.photos.getOrNull(pages.currentPage)?.isLive == true) {
                    Pill(
                        stringResource(R.string.live),
                        icon = Icons.Filled.MotionPhotosOn,
                        tint = true,
                        modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
                    )
                }
                // The counter is 1-based: currentPage 2 with 5 images reads "3 / 5".
                if (item.imageCount > 1) {
                    Pill(
                        "${pages.currentPage + 1} / ${item.imageCount}",
                        tint = true,
                        modifier = Modifier.align(Alignment.TopEnd).padding(14.dp),
                    )
                }
            }
        }

        HorizonCard {
            Column(
                Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    title,
                    color = Palette.text,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    item.author,
                    color = Palette.accent,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Shown only for items obtained with a signed-in account, and labelled with the
                // platform's name.
                if (item.viaAccount) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.AccountCircle, contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Horizon.Mint,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            stringResource(R.string.got_with_account, stringResource(item.platform.nameRes)),
                            color = Horizon.Mint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Hidden when empty or identical to the title, so a title taken from the caption
                // is not printed twice.
                if (item.caption.isNotEmpty() && item.caption != title) {
                    Text(
                        item.caption,
                        color = Palette.text2,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // A local copy allows the null check to smart-cast. Order matters: a save in progress wins
        // over "saved", so 0.427 shows 42% even on a repeat save.
        val progress = vm.progress
        val saveTitle = when {
            progress != null -> stringResource(R.string.saving_percent, (progress * 100).toInt())
            vm.saved -> stringResource(R.string.saved_to_gallery)
            item.isVideo -> stringResource(R.string.save_video)
            item.imageCount == 1 -> stringResource(R.string.save_photo)
            else -> stringResource(R.string.save_all_photos, item.imageCount)
        }
        HorizonButton(
            title = saveTitle,
            icon = when {
                // The check icon appears only once saving has finished; during a save the download
                // or gallery icon stays.
                vm.saved && progress == null -> Icons.Filled.CheckCircle
                item.isVideo -> Icons.Filled.Download
                else -> Icons.Filled.PhotoLibrary
            },
            primary = true,
            enabled = !vm.isBusy,
            modifier = Modifier.fillMaxWidth(),
            onClick = { vm.save() },
        )

        // Offered only for multi-photo items. It passes the pager's current page as fromIndex.
        if (item.imageCount > 1) {
            HorizonButton(
                stringResource(R.string.save_this_photo),
                icon = Icons.Filled.Image,
                enabled = !vm.isBusy,
                modifier = Modifier.fillMaxWidth(),
                onClick = { vm.save(fromIndex = pages.currentPage) },
            )
        }

        // While a share is being prepared the title shows its progress; 0.5 reads 50%. Otherwise
        // it shows the plain Share label.
        val preparing = vm.preparingShare
        HorizonButton(
            title = preparing?.let { stringResource(R.string.preparing_percent, (it * 100).toInt()) }
                ?: stringResource(R.string.share),
            icon = Icons.Filled.Share,
            enabled = vm.canShare && !vm.isBusy,
            modifier = Modifier.fillMaxWidth(),
            onClick = { vm.share() },
        )

        // Survives recomposition but is lost if Result leaves composition, for example when a new
        // fetch hides it.
        var sharedPending by remember { mutableStateOf(false) }
        // Clearing vm.shareReady first means the restart caused by that key change returns early,
        // so the share sheet opens only once per file set.
        LaunchedEffect(vm.shareReady) {
            val files = vm.shareReady ?: return@LaunchedEffect
            vm.shareReady = null
            shareFiles(context, files, item.isVideo)
            // Remember that the share sheet was opened so the return can be detected.
            sharedPending = true
        }

        // Back from the share sheet: report the share as finished.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // The observer is re-registered when the lifecycle owner changes and removed on dispose.
        // It reads sharedPending at event time, so only the first resume after opening the sheet
        // calls shareFinished.
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME && sharedPending) {
                    sharedPending = false
                    vm.shareFinished()
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
    }
}

/**
 * Loads an image cropped to fill its box on a faint backdrop, and reports the image's
 * width-to-height ratio once loaded.
 */
@Composable
fun Cover(
    model: Any?,
    onRatio: (Float) -> Unit = {},
) {
    // The ratio is reported only when both intrinsic dimensions are positive; an unspecified size
    // fails the check. For example, 1080 by 1920 reports 0.5625.
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White.copy(alpha = 0.04f)),
        contentScale = ContentScale.Crop,
        onSuccess = { state ->
            val size = state.painter.intrinsicSize
            if (size.width > 0 && size.height > 0) onRatio(size.width / size.height)
        },
    )
}

/**
 * Round play control over media. It shows a play icon when idle and a progress ring while loading.
 */
@Composable
fun PlayButton(
    loading: Float?,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When not enabled, clickable ignores taps but the button stays visible.
    Box(
        modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Progress is shown as at least 0.03, so a load that reports 0 still shows a visible arc.
        if (loading != null) {
            CircularProgressIndicator(
                progress = { loading.coerceAtLeast(0.03f) },
                modifier = Modifier.size(38.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        } else {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(36.dp),
            )
        }
    }
}
