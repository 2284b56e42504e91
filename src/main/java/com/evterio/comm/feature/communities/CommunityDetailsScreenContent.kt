/*
 * Shows a community's details as a pull-to-refresh lazy list, built from the view model's UI state
 * and an optional loaded snapshot. The list's main rows depend on two things: whether a snapshot
 * exists and whether loading is in progress. When a snapshot exists, canAdmin decides whether the
 * action row appears and is passed to each group row. Caller-owned MutableState holders are passed
 * down so that rows can set them. Notice, error and working rows are appended after the main
 * content, in that order.
 */
package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.data.remote.CommunityInfoSnapshot
import com.evterio.comm.data.remote.GroupMemberSnapshot

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommunityDetailsScreenContent(
    padding: PaddingValues,
    info: CommunityInfoSnapshot?,
    state: CommunitiesUiState,
    canAdmin: Boolean,
    vm: CommunitiesViewModel,
    communityId: String,
    role: String,
    nav: NavController,
    addGroupOpen: MutableState<Boolean>,
    addMembersOpen: MutableState<Boolean>,
    confirm: MutableState<CommunityConfirm?>,
    selectedMember: MutableState<GroupMemberSnapshot?>,
    leaveConfirm: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>,
) {
    PullToRefreshBox(
        isRefreshing = state.loading,
        onRefresh = remember(vm) { { vm.refreshInfo() } },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp),
            contentPadding = PaddingValues(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Branch order matters: loading with no snapshot shows the placeholder, and no
            // snapshot while not loading shows LoadingRow. Once a snapshot exists, a refresh
            // (loading true) still shows full content beneath the spinner.
            when {
                state.loading && info == null -> item { CommunityLoadingPlaceholder() }
                info == null -> item {
                    LoadingRow(vm = vm, state = state)
                }
                else -> {
                    item {
                        // rememberUpdatedState gives the header a State that always holds the
                        // latest state value.
                        CommunityHeaderItem(info = info, state = rememberUpdatedState(state))
                    }
                    if (canAdmin) {
                        item {
                            CommunityActionsItem(
                                addGroupOpen = addGroupOpen,
                                addMembersOpen = addMembersOpen,
                                communityId = communityId,
                                nav = nav,
                            )
                        }
                    }
                    item {
                        CommunityInfoDetailsSection()
                    }
                    // With zero groups this message appears, and the items call below then adds no
                    // rows.
                    if (info.groups.isEmpty()) item {
                        Text("No synchronized groups are linked yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    items(
                        count = info.groups.size,
                        key = { index -> "community-group-${info.groups[index].conversationId}" },
                        itemContent = { CommunityGroupItem(info.groups, canAdmin, vm, nav, confirm)(this, it) },
                    )
                    item { MemberCountItem(info)(this) }
                    items(
                        count = info.members.size,
                        key = { index -> "community-member-${info.members[index].userId}" },
                        itemContent = { CommunityMemberItem(info.members, selectedMember)(this, it) },
                    )
                    item { CommunitySettingsItem(role, leaveConfirm, deleteConfirm)(this) }
                }
            }
            state.notice?.let { notice ->
                item {
                    CommunityNoticeRow(notice = notice)
                }
            }
            // The error row is added only when a snapshot is loaded; with no snapshot this list
            // appends no error row.
            state.error?.takeIf { info != null }?.let { error ->
                item {
                    CommunityErrorRow(error = error)
                }
            }
            // The working indicator is always the last row when present.
            if (state.working) {
                item {
                    CommunityWorkingIndicator()
                }
            }
        }
    }
}
