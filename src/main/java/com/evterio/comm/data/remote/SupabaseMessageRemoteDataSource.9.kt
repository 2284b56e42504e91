package com.evterio.comm.data.remote

import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.domain.model.ReceiptEvidence
import com.evterio.comm.domain.model.ReceiptStateResolver
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val messages: MessageDao,
    private val channels: ChannelDao,
    private val channelMembers: ChannelMemberDao,
    private val contacts: ContactDao,
    private val incomingReadCursors: IncomingReadCursorStore,
) : MessageRemoteDataSource {

    private suspend fun reconcileReceipts(receiptRows: List<MessageReceiptRow>, userId: String) {
        receiptRows.groupBy { it.messageId }.forEach { (remoteMessageId, messageReceipts) ->
            val local = messages.getByRemoteId(remoteMessageId) ?: messages.get(remoteMessageId)
            if (local == null || local.status == "Burned") return@forEach
            if (local.outgoing) {
                val expectedUsers = expectedReceiptUsers(local, userId, messageReceipts)
                val recipientReceipts = messageReceipts.filterNot { it.userId == userId }
                val states = ReceiptStateResolver.resolve(
                    expectedUserIds = expectedUsers,
                    receipts = recipientReceipts.map { receipt ->
                        ReceiptEvidence(
                            userId = receipt.userId,
                            type = receipt.type,
                            createdAt = parseTime(receipt.createdAt),
                        )
                    },
                )
                states.deliveredAt?.let { deliveredAt ->
                    messages.markDelivered(remoteMessageId, "Delivered", deliveredAt)
                }
                states.readAt?.let { readAt ->
                    messages.markRead(remoteMessageId, "Read", readAt)
                }
                return@forEach
            }

            val readAt = IncomingMessageReadPolicy.ownReadAt(userId, messageReceipts)
            if (readAt != null) {
                incomingReadCursors.advance(userId, local.channelId, local.timestamp)
                messages.markIncomingReadThrough(
                    channelId = local.channelId,
                    readThrough = local.timestamp,
                    readAt = readAt,
                )
                channels.setUnread(local.channelId, messages.unreadIncomingCountForChannel(local.channelId))
            }
        }
    }

    private suspend fun expectedReceiptUsers(
        local: MessageEntity,
        userId: String,
        receipts: List<MessageReceiptRow>,
    ): Set<String> {
        val channel = channels.get(local.channelId) ?: return emptySet()
        val roster = if (channel.type != "Direct") {
            channelMembers.rows(local.channelId)
                .mapNotNull { member -> member.remoteUserId ?: contacts.get(member.contactId)?.remoteUserId }
                .toSet()
        } else {
            channel.remoteContactId?.let { contacts.get(it)?.remoteUserId }?.let { setOf(it) } ?: emptySet()
        }.filterNot { it == userId }.toSet()
        if (roster.isNotEmpty()) return roster
        if (channel.type != "Direct") return emptySet()
        // A direct channel without a known peer falls back to the single other user seen in the receipts.
        return receipts.map { it.userId }.filterNot { it == userId }.toSet().takeIf { it.size == 1 } ?: emptySet()
    }

    private fun unavailableReplyLocalId(remoteMessageId: String): String = "$UNAVAILABLE_REPLY_PARENT_PREFIX$remoteMessageId"

    private fun parseTime(value: String): Long = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: Throwable) {
        System.currentTimeMillis()
    }

    private fun parseOptionalTime(value: String): Long? = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: Throwable) {
        null
    }

}

internal const val UNAVAILABLE_REPLY_PARENT_PREFIX = "__reply_unavailable__:"
