/*
 * Result of checking a pairing payload: a parsed V2 payload, an error code with a message, or a
 * legacy local-only marker.
 */
package com.evterio.comm.domain.model

sealed interface PairingPayloadValidation {
    data class Valid(val payload: InRangePairingPayloadV2) : PairingPayloadValidation
    data class Invalid(val code: String, val message: String) : PairingPayloadValidation
    data object LegacyLocalOnly : PairingPayloadValidation
}
