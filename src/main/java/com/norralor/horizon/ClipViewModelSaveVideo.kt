package com.norralor.horizon

import com.norralor.horizon.save.Gallery
import java.io.File

/** Saves the video to the gallery and keeps a copy in the folder as video.mp4. */
internal fun ClipViewModel.saveVideoCopy(file: File, folder: File): File {
    Gallery.saveVideo(context, file)
    // Runs only after the gallery save returns and replaces any earlier video.mp4.
    return file.copyTo(File(folder, "video.mp4"), overwrite = true)
}
