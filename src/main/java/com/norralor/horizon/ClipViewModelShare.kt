/*
 * Exposes file sharing by handing id, files and folder to shareCopies.
 */
package com.norralor.horizon

import com.norralor.horizon.data.LibraryFile
import java.io.File

internal suspend fun ClipViewModel.shareFiles(id: String, files: List<LibraryFile>, folder: File): List<File> =
    shareCopies(id, files, folder)
