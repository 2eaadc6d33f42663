/*
 * Plain pair of strings, a file type and its location, with no JSON mapping annotations.
 */
package com.melleria.instavideodownloader.models

data class FileTypeModel(
    val fileType: String,
    val fileLocation: String
)
