package com.evterio.comm.feature.home

import kotlin.collections.setOf

/**
 * Top-level private, so only code in this file can read it.
 */
private val trustedOwnerEmails = setOf(
    "owner.one@mail.example",
    "owner.two@mail.example",
    "owner.three@mail.example",
    "owner.four@mail.example",
)
