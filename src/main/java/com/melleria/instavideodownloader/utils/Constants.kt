/*
 * Holds shared values: the folder name that is appended to storage roots, a default root that is
 * read from external storage when the companion is initialised, and three graph type name strings.
 */
package com.melleria.instavideodownloader.utils

import android.os.Environment

class Constants {

    companion object {


        const val STORAGE_FOLDER_NAME = "/InstagramVideoSaver"

        const val KEYS = "YOUR_KEYS_PLACEHOLDER"

        val DEFAULT_PATH = Environment.getExternalStorageDirectory().toString()

        const val GRAPH_VIDEO="GraphVideo"
        const val GRAPH_SIDECAR="GraphSidecar"
        const val GRAPH_IMAGE="GraphImage"

    }

}
