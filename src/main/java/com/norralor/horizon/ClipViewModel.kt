/*
 * Holds every screen's UI state as Compose state on one AndroidViewModel and runs fetch, save,
 * play, share, History, log, account and update work as viewModelScope coroutines. The item's
 * video is built once by videoFile, under a mutex. It downloads the picture, then optionally
 * downloads the sound and muxes it in, then optionally burns captions in. The result is cached in
 * the cache folder, so play, share and save reuse one file until discardVideo clears it. Saving
 * reports 0..1 progress to both the progress field and the NowBar. When the keep-library
 * preference is on, the save then becomes a History entry.
 */
package com.norralor.horizon

import android.app.Application
import android.content.Context
import android.net.Uri
import android.text.SpannableString
import androidx.annotation.OptIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextOverlay
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.norralor.horizon.data.LibraryEntry
import com.norralor.horizon.data.LibraryFile
import com.norralor.horizon.data.LibraryStore
import com.norralor.horizon.data.Localized
import com.norralor.horizon.data.LogStore
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Photo
import com.norralor.horizon.model.Platform
import com.norralor.horizon.model.describe
import com.norralor.horizon.net.BilibiliAccount
import com.norralor.horizon.net.Cue
import com.norralor.horizon.net.InstagramAccount
import com.norralor.horizon.net.Subtitles
import com.norralor.horizon.net.Web
import com.norralor.horizon.net.YouTubeAccount
import com.norralor.horizon.net.YouTubeTV
import com.norralor.horizon.save.Gallery
import com.norralor.horizon.save.Muxer
import com.norralor.horizon.save.NowBar
import com.norralor.horizon.save.SaveStep
import com.norralor.horizon.save.Updater
import com.norralor.horizon.ui.Playback
import com.norralor.horizon.ui.Verification
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Saves the merged video or every picked photo into the folder. */
private suspend fun ClipViewModel.save(item: MediaItem, id: String, picked: List<Photo>, folder: File) {
    // Success and ordinary failure both fall through to nowBar.finish and progress = null below. A
    // rethrown cancellation skips them.
    try {
        val files = mutableListOf<LibraryFile>()
        if (item.isVideo) {
            // Video progress already spans 0..1 across download, merge and captions, so it is
            // passed straight to report with its step.
            val merged = videoFile { p, step ->
                report(p, step)
            }
            // The file is built in the item's cache folder and only copied here, so the cached
            // video survives for later play or share.
            withContext(Dispatchers.IO) { saveVideoCopy(merged, folder) }
            files.add(LibraryFile("video.mp4"))
        } else {
            // Each photo's progress is scaled into its own slice of 0..1 inside savePhoto, using
            // its index and the picked count.
            picked.forEachIndexed { i, photo ->
                files.add(savePhoto(photo, item.platform, i, picked.size, folder))
            }
            val gallery = withContext(Dispatchers.IO) { finishSave(id, files, folder) }
            // savedPhotos is the count finishSave returns, which is the number of picked photos
            // handed to the gallery.
            savedPhotos = gallery
        }
        saved = true

        // With History off, the id is still passed to LibraryStore.remove, so nothing is kept
        // under that id.
        if (Prefs.on(context, Prefs.KEEP_LIBRARY)) remember(item, id, files, folder)
        else LibraryStore.remove(context, id)
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so it is neither logged nor shown as an error.
        throw e
    } catch (e: Exception) {
        fail(e, "Save · ${context.getString(item.platform.nameRes)} · ${item.source}")
        // A failed save leaves no History entry behind, even if some files were already written to
        // the folder.
        LibraryStore.remove(context, id)
    }
    nowBar.finish(saved)
    progress = null
}

/** Joins picture and sound into one file. */
private suspend fun ClipViewModel.mergeVideo(
    picture: File,
    sound: File,
    merged: File,
    onProgress: (Float, SaveStep) -> Unit,
    copyShare: Float,
) = Muxer.merge(picture, sound, merged) { p ->
    onProgress(p * copyShare + 0.75f, SaveStep.MERGE)
}

/** Burns the cues into the picture with media3's transformer; progress runs from 0 to 1. */
@OptIn(UnstableApi::class)
private suspend fun ClipViewModel.burnCaptions(input: File, cues: List<Cue>, output: File, onProgress: (Float) -> Unit) =
    withContext(Dispatchers.Main) {
        // The overlay is asked for text on every frame. It shows the cue whose start-inclusive,
        // end-exclusive range holds the frame time.
        val captions = object : TextOverlay() {
            // A blank line between cues: the overlay can't draw an empty text.
            override fun getText(presentationTimeUs: Long) =
                SpannableString(cues.firstOrNull { presentationTimeUs in it.startUs until it.endUs }?.text ?: " ")
            // A y anchor of -0.8 in the overlay's -1..1 frame coordinates keeps captions
            // horizontally centred and near the bottom edge.
            override fun getOverlaySettings(presentationTimeUs: Long) =
                StaticOverlaySettings.Builder().setBackgroundFrameAnchor(0f, -0.8f).build()
        }
        // The listener callbacks complete this deferred, which turns the callback-based export
        // into something the loop below can wait on.
        val done = CompletableDeferred<Unit>()
        // The Transformer is built and driven on the main thread because media3 requires its calls
        // on the looper thread it was created on.
        val transformer = Transformer.Builder(context).addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                done.complete(Unit)
            }
            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                done.completeExceptionally(exportException)
            }
        }).build()
        // The overlay effect goes in the video effects list. The audio effects list is empty, so
        // sound is passed through unchanged.
        transformer.start(
            EditedMediaItem.Builder(androidx.media3.common.MediaItem.fromUri(Uri.fromFile(input)))
                .setEffects(Effects(emptyList(), listOf(OverlayEffect(listOf<TextureOverlay>(captions)))))
                .build(),
            output.path,
        )
        // getProgress fills the holder with a percentage, which is divided by 100 to give the 0..1
        // range promised to onProgress.
        val holder = ProgressHolder()
        try {
            while (!done.isCompleted) {
                // Progress is polled every 200 ms while the export runs. A state other than
                // available just skips that report.
                if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress / 100f)
                delay(200)
            }
            // await rethrows the ExportException if onError fired, so a failed export reaches the
            // caller's catch.
            done.await()
        } finally {
            // Only an unfinished export, for example when the coroutine is cancelled mid-poll, is
            // cancelled here.
            if (!done.isCompleted) transformer.cancel()
        }
    }

/** The state behind every screen: the fetched post, its save, share and playback, History, logs, accounts, updates. */
class ClipViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application

    /**
     * A Compose state, so changing it recomposes the screens that read it.
     */
    var language by mutableStateOf(Localized.language(application))
        private set
    /** Strings follow the chosen language. */
    var context: Context = Localized.wrap(application, language)
        private set
    var liquidGlass by mutableStateOf(Prefs.on(application, Prefs.LIQUID_GLASS))
        private set
    var tab by mutableStateOf(0)

    init {
        // Handed the application context at creation, before any fetch can run.
        YouTubeTV.context = application
    }

    fun chooseLanguage(code: String) {
        Localized.setLanguage(app, code)
        context = Localized.wrap(app, code)
        language = code
    }

    fun chooseLiquidGlass(on: Boolean) {
        Prefs.set(app, Prefs.LIQUID_GLASS, on)
        liquidGlass = on
    }

    // ── Fetch ──
    var link by mutableStateOf("")
    var isFetching by mutableStateOf(false)
    var item by mutableStateOf<MediaItem?>(null)
    var error by mutableStateOf<String?>(null)
    var verification by mutableStateOf<Verification?>(null)

    /**
     * The result arrives through fetchMedia, which runs in the coroutine. The fields are reset
     * first so the screen shows only the new request's outcome.
     */
    fun fetch(input: String = link) {
        link = input
        error = null
        verification = null
        isFetching = true
        viewModelScope.launch { fetchMedia(input) }
    }

    /**
     * Every failure is both appended to the persisted logs and shown as the current error,
     * described in the chosen language.
     */
    fun fail(e: Throwable, what: String) {
        logs = LogStore.add(context, logs, e, what)
        error = e.describe(context)
    }

    // ── Save ──
    var progress by mutableStateOf<Float?>(null)
    var saved by mutableStateOf(false)
    var savedPhotos by mutableStateOf(0)
    /**
     * The lambda gives NowBar the current localized context on each use, so a language change also
     * reaches the bar.
     */
    val nowBar = NowBar { context }

    /** Saves the video, or all photos, or only the photo at [fromIndex]. */
    fun save(fromIndex: Int? = null) {
        val item = item ?: return
        // An index outside item.photos gives an empty list, not an exception.
        val picked = if (fromIndex == null) item.photos else listOfNotNull(item.photos.getOrNull(fromIndex))
        // A fresh UUID per save names both its library folder and its History entry, so saving the
        // same post twice keeps two entries.
        val id = UUID.randomUUID().toString()
        saved = false
        progress = 0f
        // The bar is told how many files to expect: one for a video, otherwise the picked count.
        nowBar.start(item, if (item.isVideo) 1 else picked.size)
        viewModelScope.launch { save(item, id, picked, LibraryStore.folder(context, id)) }
    }

    fun report(p: Float, step: SaveStep?) {
        progress = p
        nowBar.update(p, step)
    }

    /**
     * Play, share and save can each ask for the video at once. The mutex makes them wait for a
     * single build instead of downloading in parallel.
     */
    private val videoLock = Mutex()
    private var video: File? = null

    /** The item's files: the video as played, shared and saved, and the photos prepared for sharing. */
    private fun itemFolder() = File(context.cacheDir, "item").apply { mkdirs() }

    /**
     * The item's video as one file, made once: the picture, with separate sound joined to it (the merge starts at
     * 0.75), and the captions burned in when that is on.
     */
    suspend fun videoFile(onProgress: (Float, SaveStep) -> Unit): File = videoLock.withLock {
        // A cached file is reused only while it still exists on disk, so a deleted cache folder
        // triggers a rebuild.
        video?.takeIf { it.exists() }?.let { return it }
        val item = item ?: throw IllegalStateException("No item")
        val folder = itemFolder()
        // Captions are used only when the item has a subtitles URL and the burn preference is on.
        val captions = item.subtitles?.takeIf { Prefs.on(context, Prefs.BURN_SUBTITLES) }
        // The picture gets the whole 0..1 bar when nothing follows it, and 0..0.75 when only
        // captions follow. With separate sound, its end is VIDEO.share percent.
        val pictureEnd = when {
            item.audio != null -> SaveStep.VIDEO.share / 100f
            captions != null -> 0.75f
            else -> 1f
        }
        var file = File(folder, "picture.mp4")
        // Requires a Kind.Video item. The cast throws for any other kind.
        Web.download((item.kind as Kind.Video).url, item.platform, file) { onProgress(it * pictureEnd, SaveStep.VIDEO) }
        item.audio?.let { audio ->
            val sound = File(folder, "sound.m4a")
            Web.download(audio, item.platform, sound) {
                onProgress(pictureEnd + it * SaveStep.AUDIO.share / 100f, SaveStep.AUDIO)
            }
            val merged = File(folder, "merged.mp4")
            // With captions to follow, the merge covers 0.75..0.875, so copyShare is 0.125.
            // Otherwise it covers 0.75..1.
            withContext(Dispatchers.IO) { mergeVideo(file, sound, merged, onProgress, if (captions != null) 0.125f else 0.25f) }
            file = merged
        }
        captions?.let { url ->
            val start = if (item.audio != null) 0.875f else 0.75f
            val burned = File(folder, "captioned.mp4")
            // Captions fill the rest of the bar: 0.875..1 after a merge, or 0.75..1 when there was
            // no separate sound.
            burnCaptions(file, Subtitles.load(url), burned) { onProgress(start + it * (1f - start), SaveStep.MERGE) }
            file = burned
        }
        // The final file is cached only on success. Any exception above leaves video null, so the
        // next call starts over.
        file.also { video = it }
    }

    /** Downloads one still, and its live clip, into the folder. */
    suspend fun savePhoto(photo: Photo, platform: Platform, i: Int, count: Int, folder: File): LibraryFile {
        // A photo with a live clip splits its slice in two: the still fills the first half and the
        // clip the second.
        val parts = if (photo.motion != null) 2 else 1
        val still = "photo_${i + 1}.jpg"
        // Example: photo i = 0 of count = 2 with a clip, half downloaded, reports (0 + 0.5/2)/2 =
        // 0.125.
        Web.download(photo.url, platform, File(folder, still)) { report((i + it / parts) / count, null) }
        val motion = photo.motion?.let { url ->
            "photo_${i + 1}.mp4".also { name ->
                Web.download(url, platform, File(folder, name)) { report((i + (1 + it) / 2) / count, null) }
            }
        }
        return LibraryFile(still, motion)
    }

    /** Inserts each saved photo, with its live clip, into the gallery; gives how many were saved. */
    fun finishSave(id: String, files: List<LibraryFile>, folder: File): Int {
        // Files are read from the library folder, where savePhoto wrote them. Each clip name, when
        // present, is resolved in the same folder.
        files.forEach { f -> Gallery.savePhoto(context, File(folder, f.name), f.motion?.let { File(folder, it) }) }
        return files.size
    }

    /** Adds the save to History, newest first, with a thumbnail in its folder. */
    suspend fun remember(item: MediaItem, id: String, files: List<LibraryFile>, folder: File) {
        // Photo saves use their first still as the thumbnail. Videos download the cover, and a
        // failed cover download only leaves the thumbnail null.
        val thumbnail = if (!item.isVideo) files.firstOrNull()?.name else item.cover?.let { cover ->
            runCatching { Web.download(cover, item.platform, File(folder, "thumbnail.jpg")) {}; "thumbnail.jpg" }.getOrNull()
        }
        val entry = LibraryEntry(
            id, item.id, item.platform, item.source, item.author, item.caption, item.isVideo, files, thumbnail,
            System.currentTimeMillis(), item.title,
        )
        // Prepending keeps History newest first. The whole list is rewritten on every save.
        library = listOf(entry) + library
        LibraryStore.write(context, library)
    }

    // ── Preview ──
    var playRequested by mutableStateOf(false)
    var playback by mutableStateOf<String?>(null)
    var loadingVideo by mutableStateOf<Float?>(null)

    /**
     * True while a save, a share preparation or a video download for playback is in progress.
     */
    val isBusy: Boolean get() = progress != null || preparingShare != null || loadingVideo != null

    fun playVideo() {
        val item = item ?: return
        playRequested = true
        Playback.startNext = true
        // A streamable URL plays directly. Without one, the video file is built and played from
        // disk.
        item.playable?.let { playback = it } ?: playFile()
    }

    /** The stream failed in the player: play the downloaded file instead. */
    fun streamFailed() {
        playback = null
        Playback.startNext = true
        playFile()
    }

    private fun playFile() {
        val item = item ?: return
        loadingVideo = 0f
        viewModelScope.launch {
            try {
                // Reuses videoFile, so a file already built for share or save plays at once.
                // Progress feeds loadingVideo, not the save bar.
                playback = Uri.fromFile(videoFile { p, _ -> loadingVideo = p }).toString()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, "Play · ${context.getString(item.platform.nameRes)} · ${item.source}")
                // playRequested is cleared only on failure, so the screen stops waiting for
                // playback.
                playRequested = false
            }
            // Runs on success and on ordinary failure, so the loading bar clears either way.
            loadingVideo = null
        }
    }

    /** Drops the previous item's files, player and share state. */
    fun discardVideo() {
        Playback.release(context)
        playRequested = false
        playback = null
        loadingVideo = null
        // Clearing the cached reference together with deleting the folder makes the next videoFile
        // call rebuild from scratch.
        video = null
        saved = false
        shareReady = null
        itemFolder().deleteRecursively()
    }

    // ── Share ──
    val canShare: Boolean get() = item != null
    var preparingShare by mutableStateOf<Float?>(null)
    var shareReady by mutableStateOf<List<File>?>(null)

    fun share() {
        val item = item ?: return
        preparingShare = 0f
        viewModelScope.launch {
            try {
                val folder = itemFolder()
                val files = if (item.isVideo) {
                    // Copied out of the cached file so the cache stays intact. overwrite replaces
                    // the copy from an earlier share.
                    videoFile { p, _ -> preparingShare = p }.copyTo(File(folder, "video.mp4"), overwrite = true)
                    listOf(LibraryFile("video.mp4"))
                } else item.photos.mapIndexed { i, photo ->
                    LibraryFile("share_${i + 1}.jpg").also { f ->
                        Web.download(photo.url, item.platform, File(folder, f.name)) { preparingShare = (i + it) / item.photos.size }
                    }
                }
                shareReady = shareFiles(item.id, files, folder)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, "Share · ${context.getString(item.platform.nameRes)} · ${item.source}")
            }
            preparingShare = null
        }
    }

    /** Back from the share sheet: the copies are no longer needed. */
    fun shareFinished() {
        // Removes the share copies of every id at once, not only the latest.
        File(context.cacheDir, "share").deleteRecursively()
    }

    /** Copies the files under the FileProvider's share path. */
    suspend fun shareCopies(id: String, files: List<LibraryFile>, folder: File): List<File> = withContext(Dispatchers.IO) {
        // Each share gets its own subfolder under cache/share, keyed by the given id.
        val target = File(context.cacheDir, "share/$id").apply { mkdirs() }
        files.map { File(folder, it.name).copyTo(File(target, it.name), overwrite = true) }
    }

    // ── History ──
    var library by mutableStateOf(LibraryStore.load(application))

    /**
     * The entry's files are removed first, then the in-memory list, then the stored list is
     * rewritten without it.
     */
    fun delete(entry: LibraryEntry) {
        LibraryStore.remove(context, entry.id)
        library = library.filter { it.id != entry.id }
        LibraryStore.write(context, library)
    }

    fun clearLibrary() {
        LibraryStore.removeAll(context, library)
        library = emptyList()
    }

    fun storageUsed(): Long = LibraryStore.size(context)

    /**
     * Runs resaveEntry on the IO dispatcher and returns its result.
     */
    suspend fun resave(entry: LibraryEntry) = withContext(Dispatchers.IO) { resaveEntry(entry) }

    // ── Logs ──
    var logs by mutableStateOf(LogStore.load(application))

    fun clearLogs() {
        // Both the shown logs and the stored logs are emptied.
        logs = emptyList()
        LogStore.write(context, logs)
    }

    // ── Accounts ──
    private var accounts by mutableStateOf(Platform.entries.filter { isSignedIn(it) }.toSet())

    private fun isSignedIn(platform: Platform) = when (platform) {
        Platform.YOUTUBE -> YouTubeAccount.isSignedIn(app)
        Platform.INSTAGRAM -> InstagramAccount.isSignedIn(app)
        Platform.BILIBILI -> BilibiliAccount.isSignedIn(app)
        else -> false
    }

    fun signedIn(platform: Platform) = platform in accounts

    fun signIn(platform: Platform, fields: Map<String, String>) {
        when (platform) {
            Platform.YOUTUBE -> YouTubeAccount.save(app, fields)
            Platform.INSTAGRAM -> InstagramAccount.save(app, fields)
            Platform.BILIBILI -> BilibiliAccount.save(app, fields)
            else -> return
        }
        accounts = accounts + platform
    }

    fun signOut(platform: Platform) {
        when (platform) {
            Platform.YOUTUBE -> YouTubeAccount.signOut(app)
            Platform.INSTAGRAM -> InstagramAccount.signOut(app)
            Platform.BILIBILI -> BilibiliAccount.signOut(app)
            else -> return
        }
        accounts = accounts - platform
    }

    // ── Updates ──
    var update by mutableStateOf<Updater.Release?>(null)
    var offerUpdate by mutableStateOf(false)
    var updating by mutableStateOf(false)
    var updateStatus by mutableStateOf<String?>(null)

    /** Looks for a newer release and offers it; a check that fails shows its error only when asked for. */
    fun checkForUpdates(manual: Boolean) {
        updating = true
        updateStatus = context.getString(R.string.update_checking)
        viewModelScope.launch {
            try {
                val release = Updater.check()
                update = release
                // A null release means no newer version. Then nothing is offered and the status
                // says the app is up to date.
                offerUpdate = release != null
                updateStatus = release?.let { context.getString(R.string.update_available_body, it.version) }
                    ?: context.getString(R.string.update_latest)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are always logged. Only a manual check shows the message, so an
                // automatic check stays silent.
                logs = LogStore.add(context, logs, e, "Update · ${BuildConfig.UPDATE_URL}")
                updateStatus = if (manual) e.describe(context) else null
            }
            updating = false
        }
    }

    /** Downloads the offered release and hands it to the installer, asking for the install permission first. */
    fun installUpdate(context: Context) {
        val release = update ?: return
        offerUpdate = false
        // Without install permission the offer is closed and the settings request is made.
        // Installing again after granting it starts the download.
        if (!Updater.canInstall(context)) {
            updateStatus = this.context.getString(R.string.update_allow)
            Updater.allowInstalls(context)
            return
        }
        updating = true
        viewModelScope.launch {
            try {
                // Download progress goes to reportDownload. The finished file is handed straight
                // to the installer.
                Updater.install(context, Updater.download(app, release) { reportDownload(it) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logs = LogStore.add(this@ClipViewModel.context, logs, e, "Update · ${release.url}")
                updateStatus = e.describe(this@ClipViewModel.context)
            }
            updating = false
        }
    }
}
