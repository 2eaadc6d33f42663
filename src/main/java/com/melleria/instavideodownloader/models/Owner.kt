/*
 * Holds one account record that Gson reads from JSON. Each @SerializedName maps a snake_case key
 * onto a camelCase property. The account's media list nests as an EdgeOwnerToTimelineMedia object.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

/**
 * restrictedByViewer is typed Any, so Gson stores whatever JSON value that key carries, and
 * callers must check its type before using it.
 */
data class Owner(
    @SerializedName("blocked_by_viewer")
    val blockedByViewer: Boolean,
    @SerializedName("edge_owner_to_timeline_media")
    val edgeOwnerToTimelineMedia: EdgeOwnerToTimelineMedia,
    @SerializedName("followed_by_viewer")
    val followedByViewer: Boolean,
    @SerializedName("full_name")
    val fullName: String,
    @SerializedName("has_blocked_viewer")
    val hasBlockedViewer: Boolean,
    @SerializedName("id")
    val id: String,
    @SerializedName("is_private")
    val isPrivate: Boolean,
    @SerializedName("is_unpublished")
    val isUnpublished: Boolean,
    @SerializedName("is_verified")
    val isVerified: Boolean,
    @SerializedName("profile_pic_url")
    val profilePicUrl: String,
    @SerializedName("requested_by_viewer")
    val requestedByViewer: Boolean,
    @SerializedName("restricted_by_viewer")
    val restrictedByViewer: Any,
    @SerializedName("username")
    val username: String
)
