package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evterio.comm.feature.updates.ContactUpdate

/** The care card under the own Stories: a title and the care circle's latest updates. */
data class MyCareHomeCard(
    val title: String,
    val circleUpdates: List<ContactUpdate>,
)

/** Draws [card]; the card opens Care, each update line opens that update. */
@Composable
internal fun MyCareHomeWidget(
    card: MyCareHomeCard,
    onOpenCare: () -> Unit,
    onOpenCareCircleUpdate: (ContactUpdate) -> Unit,
) {
    Card(onClick = onOpenCare, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(card.title, style = MaterialTheme.typography.titleSmall)
            card.circleUpdates.forEach { update ->
                TextButton(onClick = { onOpenCareCircleUpdate(update) }) {
                    Text("${update.authorDisplayName}: ${update.body}", maxLines = 1)
                }
            }
        }
    }
}
