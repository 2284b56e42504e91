/*
 * Builds the scrolling list for the group details screen from the current UI state and a group
 * snapshot. It shows a loading indicator, a placeholder or the full details. The full details
 * stack the header, actions, sorted members, pending join requests for admins, and settings.
 * Notice, error and working items follow at the end of the list. Dialog and selection flags are
 * MutableState objects passed in by the caller, and the child items receive them to read or
 * change.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.data.remote.GroupInfoSnapshot
import com.evterio.comm.data.remote.GroupMemberSnapshot

import kotlin.comparisons.compareValues

internal class GroupDetailsScreenBody(
    private val state: State<GroupDetailsUiState>,
    private val info: GroupInfoSnapshot?,
    private val vm: GroupDetailsViewModel,
    private val canAdmin: Boolean,
    private val nav: NavController,
    private val id: String,
    private val canAdd: Boolean,
    private val editOpen: MutableState<Boolean>,
    private val addMembersOpen: MutableState<Boolean>,
    private val inviteOpen: MutableState<Boolean>,
    private val viewAllOpen: MutableState<Boolean>,
    private val selectedMember: MutableState<GroupMemberSnapshot?>,
    private val leaveConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The day label item is added first in every state, whether loading, placeholder or
            // full details.
            item { CommChatDayLabel() }
            when {
                // The loading item appears only while there is no snapshot yet, so a reload that
                // already has data keeps the details visible.
                state.value.loading && info == null -> item { GroupDetailsLoadingIndicator() }
                info == null -> item { GroupDetailsPlaceholder(vm, state) }
                else -> {
                    item { GroupDetailsHeader(info, canAdmin, state, editOpen) }
                    item { GroupDetailsActions(nav, id, canAdd, canAdmin, addMembersOpen, inviteOpen) }
                    item { MemberCountHeader(info) }
                    // Owners sort first because false orders before true; ties compare lowercased
                    // display names, so "alice" comes before "Bob".
                    val sortedMembers = info.members.sortedWith(
                        compareBy<GroupMemberSnapshot> { it.role != "owner" }
                            .thenComparator { a, b -> compareValues(a.displayName.lowercase(), b.displayName.lowercase()) }
                    )
                    // Long member lists show only the first eight until "view all" is opened.
                    val shownMembers = if (sortedMembers.size > 10 && !viewAllOpen.value) sortedMembers.take(8) else sortedMembers
                    // Keys built from userId keep each row's identity stable across
                    // recompositions, so two members with the same userId would clash.
                    items(
                        items = shownMembers,
                        key = { member -> "group-member-${member.userId}" }
                    ) { member -> GroupMemberItem(member, selectedMember) }
                    // With 11 members collapsed, 8 are shown, so the button appears; with 10
                    // members all are shown and no button is added.
                    if (info.members.size > shownMembers.size) {
                        item { ViewAllButton(viewAllOpen) }
                    }
                    // Join requests are listed only to admins, and only when at least one is
                    // pending.
                    if (canAdmin && info.pendingRequests.isNotEmpty()) {
                        item { MemberRequestsHeader(info) }
                        items(
                            items = info.pendingRequests,
                            key = { request -> "join-${request.requestId}" }
                        ) { request -> JoinRequestItem(request, vm, state) }
                    }
                    item { GroupSettingsItems(nav, info, leaveConfirm) }
                }
            }
            state.value.notice?.let { notice -> item { NoticeItem(notice) } }
            // An error item is added only when a snapshot exists, so it never sits beside the
            // loading or placeholder item.
            state.value.error?.takeIf { info != null }?.let { error -> item { ErrorItem(error) } }
            if (state.value.working) {
                item { GroupDetailsWorkingIndicator() }
            }
        }
    }
}
