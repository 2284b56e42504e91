package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.data.remote.CommunityInfoSnapshot
import com.evterio.comm.data.remote.GroupMemberSnapshot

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
    addGroupOpen: Boolean,
    onAddGroupOpenChange: (Boolean) -> Unit,
    addMembersOpen: Boolean,
    onAddMembersOpenChange: (Boolean) -> Unit,
    confirm: CommunityConfirm,
    onConfirmChange: (CommunityConfirm) -> Unit,
    selectedMember: GroupMemberSnapshot?,
    onSelectedMemberChange: (GroupMemberSnapshot?) -> Unit,
    leaveConfirm: Boolean,
    onLeaveConfirmChange: (Boolean) -> Unit,
    deleteConfirm: Boolean,
    onDeleteConfirmChange: (Boolean) -> Unit,
) {
    // Pull-to-refresh shows its spinner while state.loading is true. remember(vm) keeps one
    // onRefresh lambda per view model, so recomposition does not hand the box a new callback.
    PullToRefreshBox(
        isRefreshing = state.loading,
        onRefresh = remember(vm) { { vm.refresh() } },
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
            // Order matters: a load with no info yet shows the placeholder. A null info while not
            // loading falls through to LoadingRow.
            when {
                state.loading && info == null -> item { CommunityLoadingPlaceholder() }
                info == null -> item {
                    LoadingRow(vm = vm, state = state)
                }
                else -> {
                    item {
                        CommunityHeader(info = info, state = state)
                    }
                    // The admin actions row is left out entirely for non-admins rather than shown
                    // disabled.
                    if (canAdmin) {
                        item {
                            CommunityAdminActions(
                                communityId = communityId,
                                nav = nav,
                                addGroupOpen = addGroupOpen,
                                onAddGroupOpenChange = onAddGroupOpenChange,
                                addMembersOpen = addMembersOpen,
                                onAddMembersOpenChange = onAddMembersOpenChange,
                            )
                        }
                    }
                    item {
                        CommunityInfoDetailsSection()
                    }
                    // The "community-group-" prefix keeps group keys apart from member keys in the
                    // same list. Two groups with the same conversationId would produce duplicate
                    // keys, which LazyColumn rejects.
                    items(
                        count = info.groups.size,
                        key = { index -> "community-group-${info.groups[index].conversationId}" },
                    ) { groupIndex ->
                        CommunityGroupItem(
                            groups = info.groups,
                            groupIndex = groupIndex,
                            canAdmin = canAdmin,
                            vm = vm,
                            nav = nav,
                            onConfirmChange = onConfirmChange,
                        )
                    }
                    item {
                        CommunityGroupsFooter(info = info)
                    }
                    // Member keys depend on userId being unique within info.members.
                    items(
                        count = info.members.size,
                        key = { index -> "community-member-${info.members[index].userId}" },
                    ) { memberIndex ->
                        CommunityMemberItem(
                            members = info.members,
                            memberIndex = memberIndex,
                            onSelectedMemberChange = onSelectedMemberChange,
                        )
                    }
                    item {
                        CommunityMembersFooter(
                            role = role,
                            leaveConfirm = leaveConfirm,
                            onLeaveConfirmChange = onLeaveConfirmChange,
                            deleteConfirm = deleteConfirm,
                            onDeleteConfirmChange = onDeleteConfirmChange,
                        )
                    }
                }
            }
            // The rows below sit outside the when, so they are appended after whichever branch
            // ran.
            state.notice?.let { notice ->
                item {
                    CommunityNoticeRow(notice = notice)
                }
            }
            // The error row is added only once info exists. With no info, LoadingRow is the only
            // content row and is passed the whole state.
            state.error?.takeIf { info != null }?.let { error ->
                item {
                    CommunityErrorRow(error = error)
                }
            }
            // This is separate from state.loading and can show alongside the refresh spinner.
            if (state.working) {
                item {
                    CommunityWorkingIndicator()
                }
            }
        }
    }
}
