/*
 * Holds one media item read from JSON. Each property is bound to its snake_case key through
 * @SerializedName, so Kotlin names may differ from the keys, and nested objects map onto their own
 * model classes such as Dimensions, Owner and the Edge types.
 */
package com.melleria.instavideodownloader.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection, so the non-null Kotlin types are not enforced while
 * parsing. A key missing from the JSON, or an explicit JSON null, can leave a field null, and that
 * only shows up later when the field is read. Fields typed Any receive whatever Gson builds for
 * the JSON value: a map for an object, a list for an array, a Double for a number, or null.
 * takenAtTimestamp is an Int, so parsing fails if the JSON number is beyond the Int range. As a
 * data class, equals, hashCode and copy cover every property.
 */
data class ShortcodeMedia(
    @SerializedName("caption_is_edited")
    val captionIsEdited: Boolean,
    @SerializedName("commenting_disabled_for_viewer")
    val commentingDisabledForViewer: Boolean,
    @SerializedName("comments_disabled")
    val commentsDisabled: Boolean,
    @SerializedName("dimensions")
    val dimensions: Dimensions,
    @SerializedName("display_resources")
    val displayResources: List<DisplayResource>,
    @SerializedName("display_url")
    val displayUrl: String,
    @SerializedName("video_url")
    val videoUrl: String,
    @SerializedName("edge_media_preview_comment")
    val edgeMediaPreviewComment: EdgeMediaPreviewComment,
    @SerializedName("edge_media_preview_like")
    val edgeMediaPreviewLike: EdgeMediaPreviewLike,
    @SerializedName("edge_media_to_caption")
    val edgeMediaToCaption: EdgeMediaToCaption,
    @SerializedName("edge_media_to_hoisted_comment")
    val edgeMediaToHoistedComment: EdgeMediaToHoistedComment,
    @SerializedName("edge_media_to_parent_comment")
    val edgeMediaToParentComment: EdgeMediaToParentComment,
    @SerializedName("edge_media_to_sponsor_user")
    val edgeMediaToSponsorUser: EdgeMediaToSponsorUser,
    @SerializedName("edge_media_to_tagged_user")
    val edgeMediaToTaggedUser: EdgeMediaToTaggedUser,
    @SerializedName("edge_sidecar_to_children")
    val edgeSidecarToChildren: EdgeSidecarToChildren,
    @SerializedName("edge_web_media_to_related_media")
    val edgeWebMediaToRelatedMedia: EdgeWebMediaToRelatedMedia,
    @SerializedName("fact_check_information")
    val factCheckInformation: Any,
    @SerializedName("fact_check_overall_rating")
    val factCheckOverallRating: Any,
    @SerializedName("gating_info")
    val gatingInfo: Any,
    @SerializedName("has_ranked_comments")
    val hasRankedComments: Boolean,
    @SerializedName("id")
    val id: String,
    @SerializedName("is_ad")
    val isAd: Boolean,
    @SerializedName("is_video")
    val isVideo: Boolean,
    @SerializedName("location")
    val location: Any,
    @SerializedName("media_overlay_info")
    val mediaOverlayInfo: Any,
    @SerializedName("media_preview")
    val mediaPreview: Any,
    @SerializedName("owner")
    val owner: Owner,
    @SerializedName("sensitivity_friction_info")
    val sensitivityFrictionInfo: Any,
    @SerializedName("shortcode")
    val shortcode: String,
    @SerializedName("taken_at_timestamp")
    val takenAtTimestamp: Int,
    @SerializedName("tracking_token")
    val trackingToken: String,
    @SerializedName("__typename")
    val typename: String,
    @SerializedName("viewer_can_reshare")
    val viewerCanReshare: Boolean,
    @SerializedName("viewer_has_liked")
    val viewerHasLiked: Boolean,
    @SerializedName("viewer_has_saved")
    val viewerHasSaved: Boolean,
    @SerializedName("viewer_has_saved_to_collection")
    val viewerHasSavedToCollection: Boolean,
    @SerializedName("viewer_in_photo_of_you")
    val viewerInPhotoOfYou: Boolean
)
