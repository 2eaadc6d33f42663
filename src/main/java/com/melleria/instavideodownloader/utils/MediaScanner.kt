package com.melleria.instavideodownloader.utils

import android.content.Context
import android.media.MediaScannerConnection

import java.io.File

/**
 * Asks the media scanner to add a saved file, so galleries show it.
 */
class MediaScanner(context: Context, file: File, mimeType: String) {
    init {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf(mimeType),
            null
        )
    }
}
