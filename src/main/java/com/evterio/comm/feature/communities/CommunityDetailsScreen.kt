/*
 * Renders the details page for one community. It reads the view model's state, derives admin
 * rights from the current user's role, and draws the bottom sheets and confirmation dialogs that
 * the page list opens through shared mutable states. Each overlay calls one view-model action and
 * then closes itself. Binding follows communityId, and leaving or deleting the community returns
 * to the "communities" destination. The group and member rows are reused by the list.
 * readCommunityImage loads a picked image off the main thread and rejects unsupported types and
 * files over the size cap.
 */
package com.evterio.comm.feature.communities

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.design.CanonicalAvatar
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.remote.CommunityGroupSnapshot
import com.evterio.comm.data.remote.GroupMemberSnapshot
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes; readCommunityImage gives up as soon as the running byte total
 * would pass this.
 */
private const val MAX_COMMUNITY_IMAGE_BYTES = 5 * 1024 * 1024

/**
 * Owns every overlay flag for the page; the list content only flips the shared states passed to
 * it, and this function decides what to draw from them on each recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityDetailsScreen(
    nav: NavController,
    communityId: String,
    vm: CommunitiesViewModel = hiltViewModel(),
) {
    // Reading through collectAsState recomposes the screen whenever the view model publishes a new
    // state, which refreshes working, info and the leave/delete flags below.
    val state by vm.state.collectAsState()
    // Collected so availableGroups and availableContacts see them while this screen is open.
    vm.channels.collectAsState()
    vm.trustedContacts.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val view = state.info
    // Null info or null role becomes "", so canAdmin is false and the owner-only dialogs stay
    // hidden until the community loads; "Owner" from the server compares as "owner".
    val role = view?.currentUserRole?.lowercase().orEmpty()
    val canAdmin = role == "owner" || role == "admin"
    var editOpen by remember { mutableStateOf(false) }
    // The page's list (CommunityDetailsScreenContent) opens the sheets and dialogs below through
    // these states.
    val addGroupState = remember { mutableStateOf(false) }
    // The state objects, not just their values, go to CommunityDetailsScreenContent, so a write
    // from the list and a read here hit the same MutableState and reopen the matching overlay.
    var addGroupOpen by addGroupState
    val addMembersState = remember { mutableStateOf(false) }
    var addMembersOpen by addMembersState
    val selectedMemberState = remember { mutableStateOf<GroupMemberSnapshot?>(null) }
    var selectedMember by selectedMemberState
    val confirmState = remember { mutableStateOf<CommunityConfirm?>(null) }
    var pendingConfirm by confirmState
    val leaveState = remember { mutableStateOf(false) }
    var leaveOpen by leaveState
    val deleteState = remember { mutableStateOf(false) }
    var deleteOpen by deleteState
    // GetContent hands back null when the picker is cancelled, so only a real pick starts an
    // upload; the coroutine runs in the composition's scope and is cancelled if the screen leaves
    // composition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { updateCommunityImage(context, uri, vm) }
        }
    }
    // Re-binds whenever communityId changes. The list's retry reloads the bound community.
    LaunchedEffect(communityId) { vm.bindCommunity(communityId) }
    // Keyed on both flags so the effect reruns when either flips; once one is true the stack pops
    // back to "communities" and keeps that destination (inclusive = false).
    LaunchedEffect(state.leftCommunity, state.deletedCommunity) {
        if (state.leftCommunity || state.deletedCommunity) {
            nav.popBackStack("communities", inclusive = false)
        }
    }

    // The top bar carries only the edit action; everything else on the page comes from
    // CommunityDetailsScreenContent inside the padded body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { topBarTitle() },
                actions = {
                    if (canAdmin) {
                        // Only owners and admins see the edit entry point; the sheet below
                        // rechecks canAdmin as well.
                        IconButton(onClick = { editOpen = true }) {
                            Icon(Icons.Default.Edit, contentDescription = "Edit Community")
                        }
                    }
                },
            )
        },
    ) { padding ->
        CommunityDetailsScreenContent(
            padding, view, state, canAdmin, vm, communityId, role, nav,
            addGroupState, addMembersState, confirmState, selectedMemberState, leaveState, deleteState,
        )
    }

    // view must be present because the sheet seeds its drafts from view.name and view.description;
    // onSave closes the sheet immediately rather than waiting for state.working to clear.
    if (editOpen && view != null && canAdmin) {
        EditCommunitySheet(
            name = view.name,
            description = view.description,
            hasImage = !view.avatarPath.isNullOrBlank(),
            working = state.working,
            onDismiss = { editOpen = false },
            onSave = { name, description ->
                vm.update(name, description)
                editOpen = false
            },
            onChooseImage = { launcher.launch("image/*") },
            onRemoveImage = { vm.clearAvatar() },
        )
    }
    // availableGroups() is evaluated on every recomposition while the sheet is open, so the list
    // follows the channel flow collected above.
    if (addGroupOpen && canAdmin) {
        AddCommunityGroupSheet(
            groups = vm.availableGroups(),
            working = state.working,
            onDismiss = { addGroupOpen = false },
            onAdd = {
                vm.addGroup(it)
                addGroupOpen = false
            },
        )
    }
    // onAdd receives the remote user ids chosen in the sheet; the sheet closes right after the
    // request is handed to the view model.
    if (addMembersOpen && canAdmin) {
        AddCommunityMembersSheet(
            contacts = vm.availableContacts(),
            working = state.working,
            onDismiss = { addMembersOpen = false },
            onAdd = {
                vm.addMembers(it)
                addMembersOpen = false
            },
        )
    }
    // Tapping your own row produces no actions: the selection is cleared during composition, which
    // schedules one more recomposition with nothing shown.
    selectedMember?.let { member ->
        if (!member.isYou) {
            // Each callback clears the selection first so the actions sheet closes before the
            // dialog appears, then stores a CommunityConfirm whose trailing lambda captures this
            // member for the view-model call.
            CommunityMemberActions(
                member = member,
                currentRole = role,
                working = state.working,
                onDismiss = { selectedMember = null },
                onMakeAdmin = {
                    selectedMember = null
                    pendingConfirm = CommunityConfirm(
                        "Make admin?",
                        "${member.displayName} will be able to manage this Community and publish announcements.",
                        "MAKE ADMIN",
                    ) { vm.makeAdmin(member) }
                },
                onRemoveAdmin = {
                    selectedMember = null
                    pendingConfirm = CommunityConfirm(
                        "Remove admin?",
                        "${member.displayName} will become a regular Community member.",
                        "REMOVE ADMIN",
                    ) { vm.removeAdmin(member) }
                },
                onTransferOwner = {
                    selectedMember = null
                    pendingConfirm = CommunityConfirm(
                        "Transfer ownership?",
                        "${member.displayName} will become Community owner and you will become an admin.",
                        "TRANSFER",
                    ) { vm.transferOwnership(member) }
                },
                onRemove = {
                    selectedMember = null
                    pendingConfirm = CommunityConfirm(
                        "Remove member?",
                        "${member.displayName} will leave the Community and Announcements, " +
                            "but linked group memberships stay unchanged.",
                        "REMOVE",
                    ) { vm.removeMember(member) }
                },
            )
        } else {
            selectedMember = null
        }
    }
    // The confirm button clears pendingConfirm before running the action, so the dialog closes
    // even if the action starts work; it is disabled while state.working is true.
    pendingConfirm?.let { confirm ->
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingConfirm = null
                        confirm.action()
                    },
                    enabled = !state.working,
                ) { ConfirmButtonLabel(confirm) }
            },
            dismissButton = { TextButton(onClick = { pendingConfirm = null }) { cancelLabel() } },
            title = { Text(confirm.title) },
            text = { Text(confirm.message) },
        )
    }
    // Owners get the ownership-transfer reminder instead of the usual text, but confirming still
    // calls vm.leave() for any role.
    if (leaveOpen) {
        AlertDialog(
            onDismissRequest = { leaveOpen = false },
            confirmButton = {
                Button(
                    onClick = {
                        leaveOpen = false
                        vm.leave()
                    },
                    enabled = !state.working,
                ) { leaveLabel() }
            },
            dismissButton = { TextButton(onClick = { leaveOpen = false }) { cancelLabel() } },
            title = { leaveTitle() },
            text = {
                Text(
                    if (role == "owner") {
                        "Transfer ownership first if other Community members remain."
                    } else {
                        "You will leave the Community and Announcements. " +
                            "Membership in linked groups is preserved."
                    },
                )
            },
        )
    }
    // The delete dialog is drawn only for owners, so setting deleteState for anyone else has no
    // visible effect.
    if (deleteOpen && role == "owner") {
        AlertDialog(
            onDismissRequest = { deleteOpen = false },
            confirmButton = {
                Button(
                    onClick = {
                        deleteOpen = false
                        vm.deleteCommunity()
                    },
                    enabled = !state.working,
                ) { deleteLabel() }
            },
            dismissButton = { TextButton(onClick = { deleteOpen = false }) { cancelLabel() } },
            title = { deleteTitle() },
            text = { deleteText() },
        )
    }
}

/**
 * A group whose groupKind is exactly "announcements" gets the campaign icon and the publish hint;
 * any other kind shows its count, e.g. memberCount 12 gives "12 members". The Remove button
 * appears only when canRemove is true.
 */
@Composable
internal fun CommunityGroupRow(
    group: CommunityGroupSnapshot,
    canRemove: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(group.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(
                if (group.groupKind == "announcements") {
                    "Announcements \u00b7 Admins publish"
                } else {
                    "${group.memberCount} members"
                },
            )
        },
        leadingContent = {
            Icon(
                if (group.groupKind == "announcements") Icons.Default.Campaign else Icons.Default.Group,
                contentDescription = null,
            )
        },
        trailingContent = {
            if (canRemove) {
                TextButton(onClick = onRemove) { removeLabel() }
            }
        },
    )
}

@Composable
internal fun CommunityMemberRow(member: GroupMemberSnapshot, onClick: () -> Unit) {
    // The whole row is the tap target; the text column takes the remaining width after the 38 dp
    // avatar so long names ellipsize instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        CanonicalAvatar(member.avatarUrl, member.displayName, 38.dp)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                member.displayName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The role is lowercased before matching, and any value other than owner or admin is
            // shown as "Member".
            val roleLabel = when (member.role.lowercase()) {
                "owner" -> "Owner"
                "admin" -> "Admin"
                else -> "Member"
            }
            // A non-blank callsign wins; otherwise anonId is used, and a missing anonId becomes ""
            // so it is dropped below.
            val identity = member.callsign?.takeIf(String::isNotBlank) ?: member.anonId.orEmpty()
            // Blank parts are dropped before joining; e.g. your own admin row with callsign "K1"
            // reads "You · Admin · K1", while another member with no identity reads just "Member".
            val supporting = listOfNotNull(
                if (member.isYou) "You" else null,
                roleLabel,
                identity.takeIf(String::isNotBlank),
            ).joinToString(" \u00b7 ")
            Text(
                supporting,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Builds the action list from the viewer's role and the target's role and shows only buttons the
 * viewer may use; the screen above decides what happens after a tap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CommunityMemberActions(
    member: GroupMemberSnapshot,
    currentRole: String,
    working: Boolean,
    onDismiss: () -> Unit,
    onMakeAdmin: () -> Unit,
    onRemoveAdmin: () -> Unit,
    onTransferOwner: () -> Unit,
    onRemove: () -> Unit,
) {
    val targetRole = member.role.lowercase()
    // Owner acting on a non-owner: admin toggle, transfer and remove. Admin acting on a target
    // whose role is exactly "member": remove only. Any other pairing, including admin on admin or
    // a plain member viewing, shows just the name.
    val ownerActions = currentRole == "owner" && targetRole != "owner"
    val canRemove = (currentRole == "owner" && targetRole != "owner") ||
        (currentRole == "admin" && targetRole == "member")
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                member.displayName,
                style = MaterialTheme.typography.titleLarge,
            )
            // Shown whenever callsign is non-null, even if it is blank.
            member.callsign?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (ownerActions) {
                // The toggle depends on the target's current role: admins get "remove admin",
                // every other non-owner gets "make admin".
                if (targetRole == "admin") {
                    TextButton(onClick = onRemoveAdmin, enabled = !working) { removeAdminLabel() }
                } else {
                    TextButton(onClick = onMakeAdmin, enabled = !working) { makeAdminLabel() }
                }
                TextButton(onClick = onTransferOwner, enabled = !working) { transferLabel() }
            }
            if (canRemove) {
                TextButton(onClick = onRemove, enabled = !working) { removeLabel() }
            }
        }
    }
}

/**
 * Each row adds its channel with one tap; clicks are disabled while the view model is working, so
 * a second tap cannot send a duplicate request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddCommunityGroupSheet(
    groups: List<Channel>,
    working: Boolean,
    onDismiss: () -> Unit,
    onAdd: (Channel) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                "ADD EXISTING GROUP",
                style = MaterialTheme.typography.titleLarge,
            )
            // The empty hint sits above the loop, which then draws nothing.
            if (groups.isEmpty()) Text(
                "No unlinked synchronized groups are available.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            groups.forEach { channel ->
                ListItem(
                    modifier = Modifier.clickable(enabled = !working) { onAdd(channel) },
                    headlineContent = { ChannelHeadline(channel) },
                    supportingContent = {
                        channelSupporting()
                    },
                )
            }
        }
    }
}

/**
 * Lets the user search trusted contacts and build a set of remote user ids, which is submitted in
 * one batch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddCommunityMembersSheet(
    contacts: List<InRangeContact>,
    working: Boolean,
    onDismiss: () -> Unit,
    onAdd: (List<String>) -> Unit,
) {
    // Query and selection are remembered only while the sheet is composed, so closing and
    // reopening the sheet starts empty.
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(setOf<String>()) }
    // The trimmed query is matched case-insensitively against each contact's primary identity; an
    // empty or blank query matches every contact, because contains("") is true.
    val filtered = contacts.filter {
        ContactIdentity.primary(it)
            .contains(query.trim(), ignoreCase = true)
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                "ADD COMMUNITY MEMBERS",
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { searchPlaceholder() },
            )
            if (filtered.isEmpty()) Text(
                "No trusted contacts available.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only the first 30 filtered contacts are drawn, and contacts without a remoteUserId
            // are skipped but still count toward those 30. Selections hidden by a later query
            // remain in the set and are still submitted.
            filtered.take(30).forEach { contact ->
                val id = contact.remoteUserId ?: return@forEach
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Tapping the row toggles the id by building a new set, so the state
                        // change is seen and the checkbox redraws.
                        selected = if (id in selected) selected - id else selected + id
                    }.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null, so the checkbox only displays the state and the row
                    // click above does the toggling.
                    Checkbox(
                        checked = id in selected,
                        onCheckedChange = null,
                    )
                    Text(
                        ContactIdentity.primary(contact),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Disabled with nothing selected or while working; e.g. three selected ids give the
            // label "ADD 3".
            Button(
                onClick = { onAdd(selected.toList()) },
                enabled = selected.isNotEmpty() && !working,
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(
                    if (selected.isEmpty()) {
                        "ADD SELECTED"
                    } else {
                        "ADD ${selected.size}"
                    },
                )
            }
        }
    }
}

/**
 * Edits a name and description draft and reports the trimmed values on save; the image buttons
 * only forward to the caller's picker and removal callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditCommunitySheet(
    name: String,
    description: String,
    hasImage: Boolean,
    working: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
    onChooseImage: () -> Unit,
    onRemoveImage: () -> Unit,
) {
    // Drafts are seeded once when the sheet enters composition; later changes to name or
    // description do not overwrite what the user is typing.
    var draftName by remember { mutableStateOf(name) }
    var draftDescription by remember { mutableStateOf(description) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "COMMUNITY INFO",
                style = MaterialTheme.typography.titleLarge,
            )
            // Input past 80 characters is cut off, so pasted text keeps only its first 80
            // characters.
            OutlinedTextField(
                value = draftName,
                onValueChange = { draftName = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { nameLabel() },
                singleLine = true,
            )
            // The description is capped the same way at 1,000 characters.
            OutlinedTextField(
                value = draftDescription,
                onValueChange = { draftDescription = it.take(1_000) },
                modifier = Modifier.fillMaxWidth(),
                label = { descriptionLabel() },
                maxLines = 4,
                minLines = 2,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = onChooseImage, enabled = !working) {
                    EditCommunityImageLabel(hasImage)
                }
                // Removal is offered only when the community currently has an image.
                if (hasImage) {
                    TextButton(onClick = onRemoveImage, enabled = !working) { removeImageLabel() }
                }
            }
            // The length check uses the trimmed name, e.g. " A " trims to "A" (length 1) and keeps
            // Save disabled; the callback also receives trimmed text.
            Button(
                onClick = { onSave(draftName.trim(), draftDescription.trim()) },
                enabled = !working && draftName.trim().length in 2..80,
                modifier = Modifier.align(Alignment.End),
            ) { saveLabel() }
        }
    }
}

// Returns the picked image bytes with their MIME type, or null for unsupported types and oversized files.
internal suspend fun readCommunityImage(context: Context, uri: Uri): Pair<ByteArray, String>? =
    withContext(Dispatchers.IO) {
        // Parameters after ';' are dropped and case is normalised, e.g. "image/PNG; x=1" becomes
        // "image/png"; a URI with no reported type is treated as "image/jpeg".
        val mime = context.contentResolver.getType(uri)?.lowercase()?.substringBefore(';') ?: "image/jpeg"
        // Any type outside JPEG, PNG and WebP returns null before the stream is opened.
        if (mime !in setOf("image/jpeg", "image/png", "image/webp")) return@withContext null
        // A null stream ends with null through the elvis below; use closes the stream even when
        // the size check returns early.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(32_768)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero-length read also ends the loop.
                if (read <= 0) break
                // The check runs before writing, so no more than the cap is ever buffered; e.g.
                // 5,230,000 bytes read plus a full 32,768-byte chunk gives 5,262,768, which
                // exceeds 5,242,880 and returns null, while a file of exactly 5,242,880 bytes
                // passes.
                if (total + read > MAX_COMMUNITY_IMAGE_BYTES) return@withContext null
                output.write(buffer, 0, read)
                total += read
            }
            output.toByteArray()
        } ?: return@withContext null
        // On success the bytes are paired with the normalised MIME type, not the raw value from
        // the resolver.
        bytes to mime
    }
