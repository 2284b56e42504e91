package com.evterio.comm.feature.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One status update row.
 *
 *  * [id] — the update's identifier.
 *  * [authorUserId] — the publisher of the status.
 *  * [authorDisplayName] / [authorCallsign] — the publisher's display name
 *    and callsign, carried on the row itself.
 *  * [body] — status body.
 *  * [mediaKind] — `text` by default.
 *  * [mediaPath] / [mediaMimeType] / [mediaSizeBytes] — optional media
 *    attachment details; null when absent.
 *  * [createdAt] / [expiresAt] — creation and expiry timestamps.
 *  * [seen] — whether the update has been seen.
 *  * [own] — whether the update belongs to the local user.
 *  * [storyTitle] / [storyImageUrl] / [storyShareUrl] — optional shared
 *    Story card details; null when absent.
 */
@Serializable
data class ContactUpdate(
    @SerialName("update_id") val id: String,
    @SerialName("author_user_id") val authorUserId: String,
    @SerialName("author_display_name") val authorDisplayName: String,
    @SerialName("author_callsign") val authorCallsign: String = "",
    val body: String,
    @SerialName("media_kind") val mediaKind: String = "text",
    @SerialName("media_path") val mediaPath: String? = null,
    @SerialName("media_mime_type") val mediaMimeType: String? = null,
    @SerialName("media_size_bytes") val mediaSizeBytes: Long? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
    val seen: Boolean,
    val own: Boolean,
    @SerialName("story_title") val storyTitle: String? = null,
    @SerialName("story_image_url") val storyImageUrl: String? = null,
    @SerialName("story_share_url") val storyShareUrl: String? = null,
)
