package com.evterio.comm.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.domain.model.PairingDirection
import com.evterio.comm.domain.model.TrustStatus

/**
 * Entry points for pairing flows shown on the People tab.
 *
 *  - **Pending-requests card** — when there are incoming pairing requests
 *    ([PeopleViewModel.requests] filtered to `Incoming` + `Pending`), renders a
 *    card that navigates to the `people` destination where they can be
 *    accepted or rejected. When there are none the card is omitted.
 *  - **My Identity** — a button routed to the `identity` destination, shown
 *    when [showIdentity] is true.
 */
@Composable
internal fun PairingEntryPoints(
    nav: NavController,
    model: PeopleViewModel = hiltViewModel(),
    /** Whether to render the My Identity button. */
    showIdentity: Boolean = true,
) {
    // Collecting as state recomposes this entry point whenever the requests flow emits, so the
    // card appears or disappears as requests arrive or are resolved.
    val requests by model.requests.collectAsState()
    // Only incoming requests that are still Pending count. Outgoing requests and ones already
    // accepted or rejected are left out. The filter reruns on every recomposition, so the count
    // always matches the latest emission.
    val pending = requests.filter {
        it.direction == PairingDirection.Incoming && it.status == TrustStatus.Pending
    }

    // The 6dp spacing applies only between children that are actually rendered. With no pending
    // requests and showIdentity false, the column is empty.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An empty list omits the card entirely rather than showing a zero count.
        if (pending.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                onClick = { nav.navigate("people") },
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The count shown is the filtered size. For example, 5 requests of which 2 are
                    // incoming and pending reads "(2)".
                    Text(
                        text = "CONTACT REQUESTS (${pending.size})",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = "Review requests · Accept or Reject",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        if (showIdentity) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { nav.navigate("identity") },
            ) { Text("My Identity") }
        }
    }
}
