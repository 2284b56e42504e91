/*
 * Maps crypto errors to string codes, passing an unknown failure's own category through, and sets
 * an attachment upload byte limit.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.CryptoError

/**
 * 6 × 1,024 × 1,024 = 6,291,456 bytes (6 MiB), typed as Long.
 */
private const val STANDARD_ATTACHMENT_UPLOAD_MAX_BYTES = 6L * 1_024L * 1_024L

/**
 * Named errors get fixed codes; an unknown failure returns its category as-is.
 */
internal fun CryptoError.safeCode(): String = when (this) {
    CryptoError.MissingPrivateKey -> "MISSING_PRIVATE_KEY"
    CryptoError.MissingRecipientKey -> "MISSING_RECIPIENT_KEY"
    CryptoError.InvalidPublicKey -> "INVALID_PUBLIC_KEY"
    CryptoError.MissingEnvelope -> "MISSING_ENVELOPE"
    CryptoError.AuthenticationFailed -> "CRYPTO_AUTHENTICATION_FAILED"
    CryptoError.UnsupportedEncryptionVersion -> "UNSUPPORTED_ENCRYPTION_VERSION"
    CryptoError.TamperedCiphertext -> "TAMPERED_CIPHERTEXT"
    CryptoError.KeyRevoked -> "KEY_REVOKED"
    is CryptoError.UnknownCryptoFailure -> category
}
