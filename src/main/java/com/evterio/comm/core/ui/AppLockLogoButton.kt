package com.evterio.comm.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.R
import com.evterio.comm.feature.home.HomeSecurityViewModel

/**
 * The Comms logo at the head of a screen, doubling as the lock button: a tap locks the app at
 * once, the same as the lock action on Home, so the next view is the unlock screen.
 */
@Composable
fun AppLockLogoButton(
    modifier: Modifier = Modifier,
    security: HomeSecurityViewModel = hiltViewModel(),
) {
    IconButton(onClick = security::lockApp, modifier = modifier.size(40.dp)) {
        Image(
            painter = painterResource(R.drawable.anonincog_comms_icon),
            contentDescription = "Lock app",
            modifier = Modifier.size(30.dp).clip(CircleShape),
        )
    }
}
