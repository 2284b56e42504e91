/*
 * Builds one channel row for an index: it looks up the channel's contact, active story, latest
 * activity and preview, then hands them to ChannelItem. Reading each State's value here recomposes
 * the row when those values change.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.feature.updates.ContactUpdate

class ChannelItemContent(
    private val items: List<Channel>,
    private val navController: NavController,
    private val viewModel: ChannelsViewModel,
    private val contactById: Map<String, InRangeContact>,
    private val activeStoryByRemoteUserId: Map<String, ContactUpdate>,
    private val latestActivityByChannel: State<Map<String, Long>>,
    private val showMessagePreviews: State<Boolean>,
    private val latestMessagePreviewByChannel: State<Map<String, String>>,
    private val selected: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Walks channel to contact to remote user to active story; a null at any step, such as a
        // user with no story entry, leaves the id null.
        val storyUpdateId = channel.remoteContactId
            ?.let(contactById::get)
            ?.remoteUserId
            ?.let(activeStoryByRemoteUserId::get)
            ?.id
        ChannelItem(
            navController = navController,
            viewModel = viewModel,
            channel = channel,
            title = contactTitleForChannel(contactById, channel),
            contact = channel.remoteContactId?.let(contactById::get),
            storyUpdateId = storyUpdateId,
            latestActivityAt = latestActivityByChannel.value[channel.id] ?: channel.createdAt,
            showMessagePreviews = showMessagePreviews.value,
            latestMessagePreview = latestMessagePreviewByChannel.value[channel.id].orEmpty(),
            onSelect = remember(channel) {
                channelSelectAction(channel, selected)
            },
        )
    }
}
