package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

@Composable
internal fun RowScope.AttachmentInfo(attachment: MessageAttachmentEntity) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            if (attachment.mimeType.startsWith("audio/") && attachment.displayName.startsWith("voice-")) "Voice message" else attachment.displayName,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Package-local Text from LinkedMessageTextOverride.
        com.evterio.comm.feature.chat.Text(
            attachment.mimeType + " · " + sizeLabel(attachment.sizeBytes),
            MaterialTheme.colorScheme.onSurfaceVariant,
            MaterialTheme.typography.bodySmall,
        )
    }
}
