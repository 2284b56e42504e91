package com.evterio.comm.feature.auth

/**
 * File-private, and exactly two modes exist: SignIn and CreateAccount.
 */
private enum class AccountMode {
    SignIn,
    CreateAccount,
}
