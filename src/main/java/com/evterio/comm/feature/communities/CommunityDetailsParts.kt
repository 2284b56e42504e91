package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.domain.model.Channel

/** Section titles of the detail screen; the screen appends the count in brackets. */
internal const val COMMUNITY_GROUPS_HEADER = "GROUPS"
internal const val COMMUNITY_PEOPLE_HEADER = "MEMBERS"

/**
 * The group kind that belongs to the Community itself. Such a group is never offered for removal,
 * because every Community keeps its Announcements group.
 */
internal const val COMMUNITY_GROUP_KIND = "announcements"

/** The detail screen's list: one column of rows centred under the top bar. */
@Composable
internal fun CenteredColumnContent(
    paddingValues: PaddingValues,
    content: LazyListScope.() -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
internal fun detailsSectionTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 5.dp),
    )
}

@Composable
internal fun topBarTitle() {
    Text("Community")
}

@Composable
internal fun tryAgainLabel() {
    Text("Try again")
}

@Composable
internal fun addGroupButton() {
    Text("ADD GROUP")
}

@Composable
internal fun addMembersButton() {
    Text("ADD MEMBERS")
}

@Composable
internal fun leaveCommunityButton() {
    Text("Leave Community")
}

@Composable
internal fun deleteCommunityButton() {
    Text("Delete Community")
}

/** The confirm button of a [CommunityConfirm] dialog carries that confirmation's own word. */
@Composable
internal fun ConfirmButtonLabel(confirm: CommunityConfirm) {
    Text(confirm.confirm)
}

@Composable
internal fun cancelLabel() {
    Text("Cancel")
}

@Composable
internal fun leaveLabel() {
    Text("LEAVE")
}

@Composable
internal fun leaveTitle() {
    Text("Leave Community?")
}

@Composable
internal fun deleteLabel() {
    Text("DELETE")
}

@Composable
internal fun deleteTitle() {
    Text("Delete Community?")
}

@Composable
internal fun deleteText() {
    Text(
        "The Community and its Announcements are deleted for every member. " +
            "Linked groups keep their messages and membership.",
    )
}

@Composable
internal fun removeLabel() {
    Text("REMOVE")
}

@Composable
internal fun removeAdminLabel() {
    Text("REMOVE ADMIN")
}

@Composable
internal fun makeAdminLabel() {
    Text("MAKE ADMIN")
}

@Composable
internal fun transferLabel() {
    Text("TRANSFER OWNERSHIP")
}

@Composable
internal fun ChannelHeadline(channel: Channel) {
    Text(channel.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// The add-group sheet lists only synchronized groups, so each row says so.
@Composable
internal fun channelSupporting() {
    Text("Synchronized group", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun searchPlaceholder() {
    Text("Search trusted contacts")
}

@Composable
internal fun nameLabel() {
    Text("Name")
}

@Composable
internal fun descriptionLabel() {
    Text("Description")
}

@Composable
internal fun removeImageLabel() {
    Text("REMOVE IMAGE")
}

@Composable
internal fun saveLabel() {
    Text("SAVE")
}

@Composable
internal fun CommunityLoadingPlaceholder() {
    Text("Loading Community…", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The only row while no info is loaded: the load error with a retry, or the loading text when
 * nothing failed yet.
 */
@Composable
internal fun LoadingRow(vm: CommunitiesViewModel, state: CommunitiesUiState) {
    val error = state.error
    if (error == null) {
        CommunityLoadingPlaceholder()
    } else {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { vm.refreshInfo() }) { tryAgainLabel() }
        }
    }
}

/** Heads the group rows, in the style of the members header that follows them. */
@Composable
internal fun CommunityInfoDetailsSection() {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider()
        detailsSectionTitle(COMMUNITY_GROUPS_HEADER)
    }
}

@Composable
internal fun CommunityNoticeRow(notice: String) {
    Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun CommunityErrorRow(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun CommunityWorkingIndicator() {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
