package com.evterio.comm.data.remote

import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val messages: MessageDao,
    private val channels: ChannelDao,
    private val channelMembers: ChannelMemberDao,
    private val contacts: ContactDao,
    private val deviceRemote: DeviceRemoteDataSource,
    private val encryption: DeviceEncryptionManager,
    private val attachments: MessageAttachmentDao
) : MessageRemoteDataSource {

    // Checks authentication, loads the message, its conversation and recipients, collects the
    // trusted devices of each recipient and of the sender, and encrypts the edited text for delivery.
    override suspend fun edit(messageId: String, text: String): RemoteResult<Unit> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Edit is waiting for authentication", true)
        val userId = auth.remoteUserId() ?: return RemoteResult.Failure("AUTH_REQUIRED", "Edit is waiting for authentication", true)
        val identity = identityManager.getOrCreate()
        val local = messages.get(messageId) ?: return RemoteResult.Failure("MESSAGE_MISSING", "Message is unavailable", false)
        if (!local.outgoing) return RemoteResult.Failure("NOT_MESSAGE_SENDER", "Only your own messages can be edited", false)
        // Any attachment blocks the edit, whatever its state.
        if (attachments.getForMessage(local.id) != null) {
            return RemoteResult.Failure("MESSAGE_HAS_ATTACHMENT", "Messages with attachments cannot be edited", false)
        }
        // Encryption and the RPC both need the server id, so an unsent message cannot be edited
        // yet.
        val remoteMessageId = local.remoteMessageId ?: return RemoteResult.Failure("MESSAGE_PENDING_SYNC", "Wait for this message to finish sending", true)
        val channel = channels.get(local.channelId) ?: return RemoteResult.Failure("CONVERSATION_MISSING", "Conversation is unavailable", false)
        val conversationId = channel.remoteConversationId ?: return RemoteResult.Failure("CONVERSATION_MISSING", "Conversation is unavailable", true)
        val recipients = if (channel.type == "Direct") {
            val contact = channel.remoteContactId?.let { contacts.get(it) } ?: return RemoteResult.Failure("CONTACT_MISSING", "Contact is unavailable", false)
            listOf(contact.remoteUserId ?: return RemoteResult.Failure("CONTACT_NOT_REMOTE", "Contact is not synchronized", true))
        } else channelMembers.rows(channel.id).mapNotNull { it.remoteUserId ?: contacts.get(it.contactId)?.remoteUserId }.distinct()
        if (recipients.isEmpty()) return RemoteResult.Failure("RECIPIENT_DEVICE_PENDING", "Recipients are not ready for encrypted delivery", true)
        val recipientDevices = recipients.flatMap {
            when (val devices = deviceRemote.trustedDevices(it)) {
                is RemoteResult.Success -> {
                    // One recipient with no devices stops the whole edit, so no recipient is left
                    // unable to decrypt the new text.
                    if (devices.value.isEmpty()) return RemoteResult.Failure("RECIPIENT_DEVICE_PENDING", "A recipient has no trusted device ready", true)
                    devices.value
                }
                is RemoteResult.Failure -> return devices
            }
        }
        // An empty sender list is accepted here, unlike recipients; this device is still added to
        // the keys below.
        val senderDevices = when (val devices = deviceRemote.trustedDevices(userId)) {
            is RemoteResult.Success -> devices.value
            is RemoteResult.Failure -> return devices
        }
        // If a fetched device has the same id as this device, the local identity key replaces it,
        // since it is put last. Any other duplicate id keeps its last entry, so each device gets
        // exactly one key.
        val keys = (recipientDevices + senderDevices).associate { it.id to it.publicKey }
            .toMutableMap()
            .apply { put(identity.deviceId, identity.publicIdentityKey) }
        // Every non-Success crypto result becomes the same non-retry failure.
        val encrypted = when (val result = encryption.encryptForDevices(text, remoteMessageId, conversationId, userId, identity.deviceId, keys)) {
            is CryptoResult.Success -> result.value
            else -> return RemoteResult.Failure("ENCRYPTION_FAILED", "Message edit encryption failed", false)
        }
        return safeRemote("MESSAGE_EDIT_FAILED") {
            auth.client.postgrest.rpc(
                "edit_encrypted_message",
                buildJsonObject {
                    put("p_message_id", remoteMessageId)
                    put("p_ciphertext_b64", encrypted.ciphertextBase64)
                    put("p_header_b64", encrypted.headerBase64)
                    put(
                        "p_recipients",
                        buildJsonArray {
                            encrypted.recipientPayloads.forEach { payload ->
                                add(
                                    buildJsonObject {
                                        put("recipient_device_id", payload.recipientDeviceId)
                                        put("encrypted_key_b64", payload.encryptedKeyBase64)
                                    }
                                )
                            }
                        }
                    )
                }
            )
            // The RPC result is discarded; only whether it threw matters.
            Unit
        }
    }

}
