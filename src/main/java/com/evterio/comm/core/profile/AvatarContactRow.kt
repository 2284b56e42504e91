package com.evterio.comm.core.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One contact row of list_hub_contacts_v4: who the contact is and where their avatar object sits
 * in the profile-avatars bucket (null or blank when they have none).
 */
@Serializable
internal data class AvatarContactRow(
    @SerialName("contact_user_id") val contactUserId: String,
    @SerialName("avatar_path") val avatarPath: String? = null,
)
