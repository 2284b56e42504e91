/*
 * Home page flag, where ready stays false until an account's value loads.
 */
package com.evterio.comm.core.navigation

data class HomePagePreferenceState(
    val ready: Boolean = false,
    val enabled: Boolean = false
)
