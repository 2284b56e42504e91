/*
 * Edits an already-sent encrypted message on the server. It base64-encodes the new ciphertext, the
 * nonce and each device's wrapped key, sends them to the edit RPC, then re-syncs the message from
 * the remote source. A decoding error, a rejected edit and a failed sync each come back as a
 * RemoteResult.Failure. Success(Unit) is returned only after the sync also succeeds.
 */
package com.evterio.comm.data.remote

import android.util.Base64

import com.evterio.comm.domain.model.EncryptedMessagePackage
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.RemoteResult

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class EditMessageRequest(
    private val payload: EncryptedMessagePackage,
    private val source: SupabaseMessageRemoteDataSource,
    private val remoteId: String,
    private val identity: LocalIdentity
) {
    suspend operator fun invoke(): RemoteResult<Unit> {
        // Each (deviceId, encryptedKey) pair becomes one row, encoded with NO_WRAP so the key is a
        // single-line string inside the JSON; keyVersion is not set here, so the row supplies it.
        val rows = payload.envelopes.map { (deviceId, encryptedKey) ->
            MessageEnvelopeRow(
                messageId = remoteId,
                deviceId = deviceId,
                encryptedKey = Base64.encodeToString(encryptedKey, Base64.NO_WRAP)
            )
        }

        // rpcContract decodes the raw RPC response; a decode failure returns at once, tagged
        // MESSAGE_EDIT_RPC, and the sync never runs.
        val editedVersion = when (
            val editResult = SupabaseResponseDecoder.rpcContract(
                raw = source.client.rpcDataCompat(
                    "edit_encrypted_message_v2",
                    params = buildJsonObject {
                        put("p_message_id", remoteId)
                        put("p_sender_device_id", identity.deviceId)
                        put("p_ciphertext", Base64.encodeToString(payload.ciphertext, Base64.NO_WRAP))
                        put("p_ciphertext_nonce", Base64.encodeToString(payload.nonce, Base64.NO_WRAP))
                        put("p_encryption_version", payload.encryptionVersion)
                        put("p_envelopes", buildJsonArray {
                            rows.forEach { row ->
                                add(
                                    buildJsonObject {
                                        put("device_id", row.deviceId)
                                        put("encrypted_key", row.encryptedKey)
                                        put("key_version", row.keyVersion)
                                    }
                                )
                            }
                        })
                    }
                ),
                operation = "rpc.edit_encrypted_message_v2"
            )
        ) {
            is SupabaseDecoded.Value -> editResult.value
            is SupabaseDecoded.Failure -> return editResult.toRemoteFailure("MESSAGE_EDIT_RPC")
        }
        // A decoded but unsuccessful reply is final: the server's code and message are used when
        // present, with fixed fallbacks, and retryable is false.
        if (!editedVersion.success) {
            return RemoteResult.Failure(
                code = editedVersion.code ?: "MESSAGE_EDIT_REJECTED",
                message = editedVersion.message ?: "Message could not be edited",
                retryable = false
            )
        }
        // The sync's success value is discarded and its failure is passed through as is, so a
        // caller can get a failure even though the server already accepted the edit.
        return when (val refreshed = source.syncMessage(remoteId)) {
            is RemoteResult.Success -> RemoteResult.Success(Unit)
            is RemoteResult.Failure -> refreshed
        }
    }
}
