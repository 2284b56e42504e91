/*
 * The three gates SessionGatePolicy derives from the auth state.
 */
package com.evterio.comm.domain.policy

enum class SessionGate {
    Loading,
    SignedIn,
    SignedOut,
}
