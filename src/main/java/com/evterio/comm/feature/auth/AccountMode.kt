package com.evterio.comm.feature.auth

/**
 * Exactly two modes exist: SignIn and CreateAccount.
 */
internal enum class AccountMode {
    SignIn,
    CreateAccount,
}
