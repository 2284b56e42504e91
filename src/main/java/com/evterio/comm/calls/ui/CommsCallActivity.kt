package com.evterio.comm.calls.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.domain.repository.PeopleRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class CommsCallActivity : ComponentActivity() {

    @Inject
    lateinit var runtime: CallsV2Runtime

    @Inject
    lateinit var people: PeopleRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, never null, so the screen always receives non-null
        // peer values.
        val peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()

        setContent {
            // Appearance is fixed to Dark here, whatever appearance is set elsewhere.
            InRangeTheme(appearance = AppAppearance.Dark) {
                // The screen closes the call UI by calling finish on this activity.
                CommsVoiceCallScreen(
                    runtime = runtime,
                    people = people,
                    initialPeerUserId = peerUserId,
                    initialPeerName = peerName,
                    onCloseRequested = ::finish,
                )
            }
        }
    }

    companion object {
        /**
         * Keys stay private, so intents must come from these factories to match what onCreate
         * reads.
         */
        private const val EXTRA_PEER_USER_ID = "calls_v2_peer_user_id"
        private const val EXTRA_PEER_NAME = "calls_v2_peer_name"

        fun createOutgoingIntent(context: Context, peerUserId: String, peerName: String): Intent {
            return Intent(context, CommsCallActivity::class.java).apply {
                putExtra(EXTRA_PEER_USER_ID, peerUserId)
                putExtra(EXTRA_PEER_NAME, peerName)
            }
        }

        /**
         * No peer extras are set, so onCreate passes an empty peer id and name.
         */
        fun createIncomingIntent(context: Context): Intent {
            return Intent(context, CommsCallActivity::class.java)
        }
    }
}
