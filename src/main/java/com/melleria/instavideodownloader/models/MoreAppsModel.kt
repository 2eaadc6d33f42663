/*
 * Mutable holder of a name, app id and image URL, all strings that can be reassigned after
 * construction.
 */
package com.melleria.instavideodownloader.models

data class MoreAppsModel(
    var name: String, var appId: String, var imageUrl: String
)
