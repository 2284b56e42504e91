/*
 * Three pairing directions; pairingDirectionOf falls back to LocalOnly for unknown text.
 */
package com.evterio.comm.domain.model

enum class PairingDirection {
    LocalOnly,
    Incoming,
    Outgoing,
}
