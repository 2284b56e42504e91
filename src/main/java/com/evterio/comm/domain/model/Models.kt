/*
 * Lenient text-to-enum parsing for stored or transmitted values: each helper trims the input,
 * matches an entry name ignoring case, and returns a fixed default when the input is null or
 * matches nothing, so bad data never throws. The generic enumValueOrDefault applies the same rule
 * to any enum type.
 */
package com.evterio.comm.domain.model

const val PAIRING_KEY_VERSION = 1
const val PAIRING_KEY_ALGORITHM = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM"

/**
 * An unrecognised or null status reads as Failed.
 */
fun messageStatusOf(value: String?): MessageStatus =
    MessageStatus.entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: MessageStatus.Failed

fun destructTimerOf(value: String?): DestructTimer =
    DestructTimer.entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: DestructTimer.Off

fun trustStatusOf(value: String?): TrustStatus =
    TrustStatus.entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: TrustStatus.Unverified

fun channelTypeOf(value: String?): ChannelType =
    ChannelType.entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: ChannelType.PrivateGroup

/**
 * Example: " incoming " trims and matches Incoming, while "sideways" or null falls back to
 * LocalOnly.
 */
fun pairingDirectionOf(value: String?): PairingDirection =
    PairingDirection.entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: PairingDirection.LocalOnly

// Case-insensitive lookup by name of the trimmed value, falling back to the default.
inline fun <reified T : Enum<T>> enumValueOrDefault(value: String?, default: T): T =
    enumValues<T>().firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: default
