/*
 * Defines the Room join table that links channels to contacts, with one row for each pair.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Deleting a channel or a contact cascades to its member rows; the contactId index covers lookups
 * by contact, which the channelId-first key can't serve.
 */
@Entity(
    tableName = "channel_members",
    primaryKeys = ["channelId", "contactId"],
    foreignKeys = [
        ForeignKey(
            entity = ChannelEntity::class,
            parentColumns = ["id"],
            childColumns = ["channelId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = ContactEntity::class,
            parentColumns = ["id"],
            childColumns = ["contactId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("contactId")]
)
data class ChannelMemberEntity(
    val channelId: String,
    val contactId: String,
    val joinedAt: Long,
    val remoteUserId: String? = null
)
