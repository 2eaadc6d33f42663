/*
 * Gson maps the "shortcode_media" object into ShortcodeMedia, the only field read at this level.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class Graphql(
    @SerializedName("shortcode_media") val shortcodeMedia: ShortcodeMedia
)
