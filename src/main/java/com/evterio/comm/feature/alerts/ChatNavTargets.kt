package com.evterio.comm.feature.alerts

/**
 * Routes the alert centre opens around chats: HOME is the home dashboard route.
 */
internal object ChatNavTargets {
    const val HOME = "home"
}
