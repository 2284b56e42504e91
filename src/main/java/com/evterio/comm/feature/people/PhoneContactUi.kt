/*
 * Row data for a phone contact; e164Number and anonProfile may be null.
 */
package com.evterio.comm.feature.people

data class PhoneContactUi(
    val key: String,
    val name: String,
    val rawNumber: String,
    val e164Number: String?,
    val anonProfile: DiscoverablePhoneProfile? = null,
)
