/*
 * Lists the states a sign-in provider can report, from Checking to Unavailable.
 */
package com.evterio.comm.data.remote

enum class OAuthProviderStatus {
    Checking,
    Ready,
    SetupRequired,
    Unavailable,
}
