/*
 * Hands a pending call target to the dialer, marked as external activity, then consumes the
 * target.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity

// Opens the device dialer via ACTION_DIAL (no CALL_PHONE permission required).
internal suspend fun openDialerForCallTarget(callTarget: State<String?>, vm: ChatViewModel, context: Context) {
    val target = callTarget.value
    if (target != null) {
        // Uri.encode keeps characters such as # from being read as URI syntax.
        vm.beginExternalActivity()
        (context as FragmentActivity).startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(target)}")))
        vm.consumeCallTarget()
    }
}
