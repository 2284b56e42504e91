package com.evterio.comm.domain.model

/**
 * A channel built with defaults has pendingSync true, no remote ids, zero unread and createdAt 0.
 * Equality compares every field, including the memberIds order.
 */
data class Channel(
    val id: String,
    val name: String,
    val secret: Boolean,
    val unread: Int = 0,
    val type: ChannelType = ChannelType.PrivateGroup,
    val description: String = "",
    val ownerId: String = "",
    val createdAt: Long = 0L,
    /**
     * Local-first marker: true until this row has been reconciled with the InRange server.
     */
    val pendingSync: Boolean = true,
    /**
     * Member ids of this channel.
     */
    val memberIds: List<String> = emptyList(),
    /**
     * Server conversation id mirrored by this row. Null means no mapping is known yet.
     */
    val remoteConversationId: String? = null,
    /**
     * Server contact id for this row, or null when there is none.
     */
    val remoteContactId: String? = null,
    /**
     * Timestamp of the last successful remote reconciliation seen for this row.
     */
    val lastRemoteSyncAt: Long? = null,
)
