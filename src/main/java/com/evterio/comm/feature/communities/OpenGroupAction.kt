package com.evterio.comm.feature.communities

import android.net.Uri

import androidx.navigation.NavController

import com.evterio.comm.data.remote.CommunityGroupSnapshot

// Opens the group's chat when it is known locally, otherwise asks for a conversation sync.
internal fun OpenGroupAction(
    nav: NavController,
    vm: CommunitiesViewModel,
    group: CommunityGroupSnapshot,
): () -> Unit = {
    val openChannelId = vm.localChannelId(group.conversationId)
    if (openChannelId != null) {
        // Encoding keeps characters such as & or = from splitting the query argument.
        nav.navigate("chat?channelId=${Uri.encode(openChannelId)}")
    } else {
        vm.requestConversationSync()
    }
}
