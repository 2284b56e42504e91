package com.evterio.comm.core.push

import android.content.Context
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Sets Firebase up only where its options are configured (the google_app_id and related string
 * resources). A build without them runs without push: messages then arrive through realtime and
 * polling, and the push code asks configured() before it calls Firebase.
 */
object AnonIncogFirebaseBootstrap {
    /**
     * Returns whether Firebase is ready. An app that Firebase's own start-up provider already
     * created counts as ready.
     */
    fun initialize(context: Context, diagnostics: SafeDiagnostics): Boolean {
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val options = FirebaseOptions.fromResource(context)
        if (options == null) {
            diagnostics.record("push", "Firebase options not configured; realtime delivery only")
            return false
        }
        FirebaseApp.initializeApp(context, options)
        diagnostics.record("push", "Firebase initialized")
        return true
    }

    /** True once the default Firebase app exists in this process. */
    fun configured(): Boolean = runCatching { FirebaseApp.getInstance() }.isSuccess
}
