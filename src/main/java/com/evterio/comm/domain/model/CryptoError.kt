/*
 * Closed set of crypto failure outcomes: one singleton per named case, plus one data class for the
 * rest.
 */
package com.evterio.comm.domain.model

sealed interface CryptoError {
    data object InvalidPublicKey : CryptoError
    data object MissingEnvelope : CryptoError
    data object MissingRecipientKey : CryptoError
    data object MissingPrivateKey : CryptoError
    data object AuthenticationFailed : CryptoError
    data object TamperedCiphertext : CryptoError
    data object UnsupportedEncryptionVersion : CryptoError
    data object KeyRevoked : CryptoError
    /**
     * Covers any failure outside the named cases, holding a caller-given category string.
     */
    data class UnknownCryptoFailure(val category: String) : CryptoError
}
