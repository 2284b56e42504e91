/*
 * Holds each sign-in provider's readiness; Google and Apple start as Checking.
 */
package com.evterio.comm.data.remote

data class OAuthProviderReadiness(
    val google: OAuthProviderStatus = OAuthProviderStatus.Checking,
    val apple: OAuthProviderStatus = OAuthProviderStatus.Checking,
)
