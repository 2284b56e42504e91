package com.evterio.comm.app

import androidx.compose.runtime.Composable
import com.evterio.comm.core.navigation.InRangeNav

/**
 * The activity's whole UI: the navigation host, handed the notification target this activity
 * captured from its intent. The three values are Compose state, so a target arriving through
 * onNewIntent recomposes the host, and the host clears it through consumeNotificationTarget once
 * it has navigated there.
 */
@Composable
internal fun MainActivity.MainContent() {
    InRangeNav(
        openRoute = notificationDestination,
        openChannelId = notificationChannelId,
        openMessageId = notificationMessageId,
        onOpenDestinationConsumed = ::consumeNotificationTarget,
    )
}
