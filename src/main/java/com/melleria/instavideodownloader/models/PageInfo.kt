/*
 * Paging state read by Gson; endCursor is typed Any, so callers must check its type.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

data class PageInfo(
    @SerializedName("end_cursor")
    val endCursor: Any,
    @SerializedName("has_next_page")
    val hasNextPage: Boolean
)
