/*
 * Maps a raw call failure text to a short fixed message. The context overload first checks for a
 * validated internet network and passes that flag to the pure overload, which tests lowercase
 * substrings in a fixed order.
 */
package com.evterio.comm.feature.callui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object SafeCallFailurePresentation {
    fun message(context: Context, rawFailure: String?): String? =
        message(rawFailure, hasUsableNetwork(context))

    fun message(rawFailure: String?, networkAvailable: Boolean = true): String? {
        val raw = rawFailure
            ?.trim()
            .orEmpty()
        if (raw.isBlank()) return null
        // A lost network overrides every reason, but only once some non-blank failure text exists.
        if (!networkAvailable) return "No internet connection"
        val value = raw.lowercase()
        // The first match wins, so "network busy" hits the connection branch and shows "Couldn’t
        // connect", not "Busy".
        return when {
            value.contains("timeout") ||
                value.contains("timed out") ||
                value.contains("unable to resolve") ||
                value.contains("connection refused") ||
                value.contains("network") ||
                value.contains("socket") -> "Couldn’t connect"
            value.contains("busy") -> "Busy"
            value.contains("no answer") -> "No answer"
            value.contains("permission") -> "Permission required"
            else -> "Call failed · try again"
        }
    }

    private fun hasUsableNetwork(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // A network that reports internet but is not yet validated counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
