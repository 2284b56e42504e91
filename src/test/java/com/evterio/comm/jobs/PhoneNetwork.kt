package com.evterio.comm.jobs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The phone is online: its active network offers internet, as SupabaseAuthManager.isOnline asks
 * (Robolectric's network has none). With [announce], the network is also validated and the
 * system says so to everyone listening (WorkManager among them, which holds network-bound work
 * until it hears of a usable network).
 */
internal fun Context.goOnline(announce: Boolean = false) {
    val manager = getSystemService(ConnectivityManager::class.java)!!
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (announce) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
    }
    shadowOf(manager).setNetworkCapabilities(network, capabilities)
    if (announce) shadowOf(manager).networkCallbacks.toList().forEach { callback ->
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, capabilities)
    }
}
