/*
 * Calls Supabase RPC functions for callsign checks, callsign updates, callsign lookup and pairing,
 * and turns the JSON replies into RemoteResult values. Each public method runs its RPC inside one
 * of two auth gates, and `updateCallsign` validates its input before entering the gate. The gate
 * calls `ensureAuthenticated` first and turns thrown errors into failures. Raw responses go
 * through `SupabaseResponseDecoder` into a `SupabaseDecoded` Value or Failure, and required fields
 * are then checked. Private helpers map server status strings from the pairing-code calls to
 * failure codes, messages and retry flags.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.core.identity.CallsignRules
import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource
import com.evterio.comm.domain.repository.PairingCodeRedemption
import com.evterio.comm.domain.repository.PublicPerson
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.ShortPairingCode

import io.github.jan.supabase.SupabaseClient

import java.time.Instant

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One injected instance is shared, and it holds no mutable state besides the client and auth
 * manager passed in.
 */
@Singleton
class SupabaseIdentityPairingDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager
) : IdentityPairingRemoteDataSource {

    /**
     * The normalized callsign goes to the RPC, and the reply is decoded by hand as a single
     * Boolean row. Every branch logs its response metadata before the result becomes a
     * RemoteResult, and failures use the CALLSIGN_CHECK stage.
     */
    override suspend fun callsignAvailable(callsign: String): RemoteResult<Boolean> = authenticated("CALLSIGN_CHECK_FAILED") {
        val raw = client.rpcDataCompat(
            "check_callsign_available",
            params = buildJsonObject {
                put("p_callsign", CallsignRules.normalize(callsign))
            },
        )
        val operation = "rpc.check_callsign_available"
        // This name is used only in the inspected and logged metadata.
        val typeName = Boolean::class.simpleName ?: ""
        val row = SupabaseResponseDecoder.single(SupabaseResponseDecoder.normalized(raw, operation))
        // A missing or null row is reported as empty only when the response had no rows at all.
        val decoded = if (row == null || row is JsonNull) {
            val meta = SupabaseResponseDecoder.inspect(raw, operation, typeName)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        } else {
            try {
                // Decoding throws if the row is not a JSON boolean, for example a string. The
                // catch below logs that case as a non-empty failure.
                val value = SupabaseResponseDecoder.json.decodeFromJsonElement(Boolean.serializer(), row)
                val meta = SupabaseResponseDecoder.inspect(raw, operation, typeName)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(value, meta)
            } catch (throwable: Throwable) {
                // The throwable is passed in here so the logged metadata records why decoding
                // failed.
                val meta = SupabaseResponseDecoder.inspect(raw, operation, typeName, throwable)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        }
        when (decoded) {
            is SupabaseDecoded.Value -> RemoteResult.Success(decoded.value)
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("CALLSIGN_CHECK")
        }
    }

    override suspend fun updateCallsign(callsign: String): RemoteResult<String> {
        // Validation runs before the auth gate, so an invalid callsign fails with CALLSIGN_INVALID
        // without checking authentication or calling the server, and the retry flag is false.
        CallsignRules.validationError(callsign)?.let { return RemoteResult.Failure("CALLSIGN_INVALID", it, false) }
        val normalized = CallsignRules.normalize(callsign)
        return authenticated("CALLSIGN_UPDATE_FAILED") {
            when (val decoded = client.rpcDataCompat(
                "update_my_callsign",
                params = buildJsonObject {
                    put("p_callsign", normalized)
                },
            ).let { SupabaseResponseDecoder.objectValue(it, "rpc.update_my_callsign", "callsign") }) {
                is SupabaseDecoded.Value -> RemoteResult.Success(decoded.value)
                is SupabaseDecoded.Failure -> decoded.toRemoteFailure("CALLSIGN_UPDATE")
            }
        }
    }

    /**
     * Both `displayName` and `callsign` from the contract must be non-blank to build a
     * `PublicPerson`. Otherwise the lookup reports CALLSIGN_NOT_FOUND, as an empty response also
     * does.
     */
    override suspend fun findByCallsign(callsign: String): RemoteResult<PublicPerson> = authenticated("CALLSIGN_LOOKUP_FAILED") {
        val raw = client.rpcDataCompat(
            "resolve_callsign_for_pairing",
            params = buildJsonObject { put("p_callsign", CallsignRules.normalize(callsign)) },
        )
        when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.resolve_callsign_for_pairing")) {
            is SupabaseDecoded.Value -> decoded.value.let {
                val id = it.displayName
                val resolved = it.callsign
                if (!id.isNullOrBlank() && !resolved.isNullOrBlank()) RemoteResult.Success(PublicPerson(id, resolved))
                else RemoteResult.Failure("CALLSIGN_NOT_FOUND", "No person found with that callsign", false)
            }
            is SupabaseDecoded.Failure -> {
                // An empty response means no match, so it becomes CALLSIGN_NOT_FOUND rather than a
                // lookup error.
                if (decoded.empty) RemoteResult.Failure("CALLSIGN_NOT_FOUND", "No person found with that callsign", false)
                else decoded.toRemoteFailure("CALLSIGN_LOOKUP")
            }
        }
    }

    /**
     * A primary and a legacy function name are both passed to `rpcDataCompat`, and `contractId`
     * then extracts the request id.
     */
    override suspend fun requestByCallsign(callsign: String): RemoteResult<String> = authenticated("PAIRING_CALLSIGN_FAILED") {
        val raw = client.rpcDataCompat(
            primary = "request_pairing_by_callsign_v2",
            legacy = "request_pairing_by_callsign",
            params = buildJsonObject {
                put("p_callsign", CallsignRules.normalize(callsign))
            },
        )
        contractId(raw, "rpc.request_pairing_by_callsign", "PAIRING_CALLSIGN")
    }

    /**
     * `authenticatedPairing` is used here, so thrown errors go through `PairingRemoteErrorMapper`
     * with the PAIRING_CODE_CREATE stage.
     */
    override suspend fun createShortCode(): RemoteResult<ShortPairingCode> = authenticatedPairing("PAIRING_CODE_CREATE") {
        val raw = client.rpcDataCompat(
            primary = "create_short_pairing_code_v2",
            legacy = "create_short_pairing_code",
        )
        when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.create_short_pairing_code_v2")) {
            is SupabaseDecoded.Value -> decoded.value.let {
                val rawExpiry = it.expiresAt
                // A missing or malformed timestamp gives a null expiry instead of throwing, and
                // the check below treats a null expiry as an invalid response.
                val expiry = rawExpiry?.let { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() }
                // The server's own failure status is checked first. Only a reply marked successful
                // is then rejected for a blank code or an unusable expiry.
                if (!it.success) pairingCreateFailure(it.status ?: "", it.message)
                else if (it.code.isNullOrBlank() || expiry == null) {
                    // This case is retryable, unlike most pairing failures.
                    RemoteResult.Failure("PAIRING_CODE_RESPONSE_INVALID", "Pairing code could not be generated. Try again.", true)
                } else RemoteResult.Success(ShortPairingCode(PairingCodePolicy.normalizeInput(it.code), expiry))
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("PAIRING_CODE_CREATE")
        }
    }

    override suspend fun redeemShortCode(
        code: String,
        confirm: Boolean,
    ): RemoteResult<PairingCodeRedemption> = authenticatedPairing("PAIRING_CODE_REDEEM") {
        // The code is normalized before validation, so `inputError` checks the same form that is
        // sent as p_code.
        val normalized = PairingCodePolicy.normalizeInput(code)
        PairingCodePolicy.inputError(normalized)?.let {
            // The labeled return leaves only the lambda, so the auth gate still returns this
            // failure as its result.
            return@authenticatedPairing RemoteResult.Failure("PAIRING_CODE_INVALID", it, false)
        }
        val raw = client.rpcDataCompat(
            "redeem_short_pairing_code_v3",
            params = buildJsonObject {
                put("p_code", normalized)
                // A confirming call must come back with a request id, while a non-confirming call
                // must resolve a person. Both rules are enforced below.
                put("p_confirm", confirm)
            },
        )
        when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.redeem_short_pairing_code_v3")) {
            is SupabaseDecoded.Value -> decoded.value.let {
                // `requestId` falls back to the contract's `id` when the server omits `requestId`.
                val resolved = PairingCodeRedemption(
                    success = it.success,
                    status = it.status ?: "",
                    targetUserId = it.contactUserId,
                    displayName = it.displayName,
                    callsign = it.callsign,
                    requestId = it.requestId ?: it.id,
                    expiresAt = it.expiresAt?.let { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() },
                    message = it.message,
                )
                // A message from the server wins over the local text mapped from the status.
                if (!resolved.success) RemoteResult.Failure(
                    pairingFailureCode(resolved.status),
                    resolved.message ?: pairingFailureMessage(resolved.status),
                    pairingFailureRetryable(resolved.status),
                )
                else if (confirm && resolved.requestId.isNullOrBlank()) {
                    // This failure is not retryable.
                    RemoteResult.Failure("PAIRING_REQUEST_ID_MISSING", "Pairing request was not confirmed", false)
                } else if (!confirm && resolved.publicPersonOrNull() == null) {
                    // This rule applies only when confirm is false, so a confirming call that
                    // names no person can still succeed.
                    RemoteResult.Failure("PAIRING_CODE_RESPONSE_INVALID", "Pairing code did not resolve a person", false)
                } else {
                    RemoteResult.Success(resolved)
                }
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure(
                stage = "PAIRING_CODE_REDEEM",
                emptyCode = "PAIRING_CODE_INVALID",
                emptyMessage = "Check the code and try again.",
            )
        }
    }

    /**
     * The status is compared in lowercase, so "RATE_LIMITED" maps to PAIRING_CODE_RATE_LIMIT,
     * which is not retryable. An empty or unknown status falls to the last branch, which keeps the
     * server message when there is one.
     */
    private fun pairingCreateFailure(
        status: String,
        message: String?,
    ): RemoteResult.Failure = when (status.lowercase()) {
        "profile_required" -> RemoteResult.Failure(
            "PAIRING_PROFILE_REQUIRED",
            "Profile synchronization is still finishing. Reconnect and retry.",
            true,
        )
        "device_required" -> RemoteResult.Failure(
            "PAIRING_DEVICE_REQUIRED",
            "Secure device setup needs to be refreshed.",
            true,
        )
        "rate_limited" -> RemoteResult.Failure(
            "PAIRING_CODE_RATE_LIMIT",
            "Too many new pairing codes were created recently. Try again later.",
            false,
        )
        else -> RemoteResult.Failure(
            "PAIRING_CODE_RESPONSE_INVALID",
            message ?: "Pairing code could not be generated. Try again.",
            true,
        )
    }

    /**
     * An unknown or empty status maps to PAIRING_CODE_INVALID. The keys match those in
     * `pairingFailureMessage`, so code and message stay in step.
     */
    private fun pairingFailureCode(status: String): String = when (status.lowercase()) {
        "expired" -> "PAIRING_CODE_EXPIRED"
        "used" -> "PAIRING_CODE_USED"
        "self" -> "PAIRING_CODE_SELF"
        "already_trusted" -> "PAIRING_ALREADY_TRUSTED"
        "rate_limited" -> "PAIRING_CODE_RATE_LIMIT"
        "device_required" -> "PAIRING_DEVICE_REQUIRED"
        else -> "PAIRING_CODE_INVALID"
    }

    /**
     * This text is used only when the server sends no message of its own.
     */
    private fun pairingFailureMessage(status: String): String = when (status.lowercase()) {
        "expired" -> "This pairing code has expired. Generate a new code."
        "used" -> "This pairing code has already been used."
        "self" -> "You cannot pair with your own code."
        "already_trusted" -> "This person is already a trusted contact."
        "rate_limited" -> "Too many pairing attempts were made recently. Try again later."
        "device_required" -> "Secure device setup needs to be refreshed."
        else -> "Check the code and try again."
    }

    /**
     * Only device_required is retryable, so a rate-limited redeem is reported as not retryable.
     */
    private fun pairingFailureRetryable(status: String): Boolean =
        status.equals("device_required", ignoreCase = true)

    /**
     * A failed auth check returns a retryable AUTH_REQUIRED without running the block. Any
     * throwable from the block is mapped by `PairingRemoteErrorMapper` using the stage name.
     */
    private suspend fun <T> authenticatedPairing(
        stage: String,
        block: suspend () -> RemoteResult<T>,
    ): RemoteResult<T> {
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Reconnect and retry.", true)
        }
        return try {
            block()
        } catch (throwable: Throwable) {
            PairingRemoteErrorMapper.map(stage, throwable)
        }
    }

    /**
     * Unlike `authenticatedPairing`, thrown errors are handled by `safeRemote`, which receives the
     * given code.
     */
    private suspend fun <T> authenticated(code: String, block: suspend () -> RemoteResult<T>): RemoteResult<T> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Connect to the backend and retry", true)
        return safeRemote(code, block)
    }

    /**
     * The contract's `id` is preferred over `requestId`. A reply not marked successful, or one
     * without a usable id, becomes PAIRING_RESPONSE_INVALID, which carries the stage and
     * EMPTY_RESULT.
     */
    private fun contractId(raw: String, operation: String, stage: String): RemoteResult<String> =
        when (val decoded = SupabaseResponseDecoder.rpcContract(raw, operation)) {
            is SupabaseDecoded.Value -> decoded.value.let { contract ->
                val id = contract.id ?: contract.requestId
                if (contract.success && !id.isNullOrBlank()) {
                    RemoteResult.Success(id)
                } else {
                    RemoteResult.Failure("PAIRING_RESPONSE_INVALID", contract.message ?: "Pairing request was not confirmed", false, stage, "EMPTY_RESULT")
                }
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure(stage)
        }
}
