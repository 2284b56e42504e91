/*
 * Builds the two people screens: a list of pending incoming requests, ways to add someone and a
 * searchable contact list, plus a detail page for one contact. Both screens collect a
 * PeopleViewModel's state flows and turn each tap into a call back on it. The view model answers
 * some actions through one-shot flows (openedChannel, callTarget), which the screens consume and
 * then turn into navigation or a dial intent. The helpers visibleContacts and incomingPending
 * filter and order the lists again on every recomposition. A selected id or a sheet flag decides
 * which contact's action sheet is open.
 */
package com.evterio.comm.feature.people

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PairingDirection
import com.evterio.comm.domain.model.PairingRequest
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.policy.PairingRequestSubmissionState

/**
 * The people list: favourites first, then by name, narrowed by a query over names and callsign
 * (ContactIdentity.searchText, ignoring case and surrounding blanks).
 */
internal fun visibleContacts(contacts: List<InRangeContact>, query: String): List<InRangeContact> {
    // The query is trimmed once; if nothing is left, every contact passes, so a query of only
    // spaces filters nothing. Example: " al " gives "al", which matches a contact whose search
    // text contains "Al" or "AL", since the match ignores case.
    val needle = query.trim()
    // Filtering runs before sorting. Sorting descending on the Boolean puts favourites (true)
    // first. Inside each group, contacts order by lower-cased primary name, so "bob" and "Bob"
    // sort as equals and keep their input order.
    return contacts
        .filter { needle.isEmpty() || ContactIdentity.searchText(it).contains(needle, ignoreCase = true) }
        .sortedWith(compareByDescending<InRangeContact> { it.isFavorite }.thenBy { ContactIdentity.primary(it).lowercase() })
}

/** The requests someone else sent that still wait for an answer, oldest first. */
internal fun incomingPending(requests: List<PairingRequest>): List<PairingRequest> =
    requests.filter { it.direction == PairingDirection.Incoming && it.status == TrustStatus.Pending }.sortedBy { it.createdAt }

/** Choosing a contact in the list opens its action sheet. */
internal fun ContactSelectionAction(contact: InRangeContact, selectedId: MutableState<String?>) {
    // Only the id is stored. PeopleScreen looks it up in the current contacts on each
    // recomposition, so the sheet shows fresh data and shows nothing while the id has no match.
    selectedId.value = contact.id
}

/** A contact card: avatar, names, trust and the favourite and ICE marks. */
@Composable
internal fun ContactCardContent(c: InRangeContact) {
    // Avatar on the left, a weighted name column taking the spare width, then the marks text at
    // the end.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        val name = ContactIdentity.primary(c)
        // A blank remoteUserId is passed as null, the same as a missing one, and the avatar itself
        // takes no clicks here.
        ProfileAvatar(c.remoteUserId?.takeIf { it.isNotBlank() }, name, Modifier.size(44.dp), clickable = false)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(name, style = MaterialTheme.typography.titleSmall)
            // The secondary line appears only when it has non-blank text.
            ContactIdentity.secondary(c).takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        // listOfNotNull drops the marks that don't apply, but the trust status is always present.
        // Example: a favourite, non-ICE contact with status Trusted shows "★ · TRUSTED".
        val marks = listOfNotNull("★".takeIf { c.isFavorite }, "ICE".takeIf { c.isIce }, c.trustStatus.name.uppercase())
        Text(marks.joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Frames request content in a full-width card; the caller's content runs in a ColumnScope with 6
 * dp gaps between children.
 */
@Composable
internal fun PairingRequestCard(request: PairingRequest, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** An incoming request: who sent it, and accept, reject or block. */
@Composable
internal fun PairingRequestContent(vm: PeopleViewModel, request: PairingRequest) {
    Text("CONTACT REQUEST", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
    // The label comes from requestLabel. It tries the known contact first, then the parsed
    // payload, and falls back to a fixed text if parsing throws.
    Text(vm.requestLabel(request), style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every action passes only the request id. The Boolean given to reject is false for a
        // plain reject and true for a block.
        Button(onClick = { vm.accept(request.id) }) { Text("ACCEPT") }
        OutlinedButton(onClick = { vm.reject(request.id, false) }) { Text("REJECT") }
        TextButton(onClick = { vm.reject(request.id, true) }) { Text("BLOCK", color = MaterialTheme.colorScheme.error) }
    }
}

/** The sender as the request names them: the contact when known, else the name and callsign its payload carries. */
private fun PeopleViewModel.requestLabel(request: PairingRequest): String =
    request.contactId?.let { id -> contacts.value.firstOrNull { it.id == id } }?.let(ContactIdentity::primary)
        ?: runCatching { PairingPayloadCodec().parse(request.payload).let { "${it.displayName} · ${it.callsign}" } }.getOrNull()
        ?: "Someone wants to connect"

/**
 * People: incoming requests, the contact list and the ways to add someone (username, pairing code,
 * QR, phone contacts). The route's add argument opens the add section straight away.
 */
@Composable
fun PeopleScreen(nav: NavController, vm: PeopleViewModel = hiltViewModel()) {
    // Each flow is collected so the screen recomposes whenever the view model changes that value.
    val contacts by vm.contacts.collectAsState()
    val requests by vm.requests.collectAsState()
    val message by vm.message.collectAsState()
    val openedChannel by vm.openedChannel.collectAsState()
    val confirmation by vm.confirmation.collectAsState()
    val requestState by vm.requestState.collectAsState()
    val searching by vm.searching.collectAsState()
    val shortCode by vm.shortCode.collectAsState()
    val generating by vm.generatingCode.collectAsState()
    val expiresIn by vm.codeExpiresInSeconds.collectAsState()
    val blocker by vm.pairingCodeBlocker.collectAsState()
    // Computed once per entry into the composition: any non-null add argument counts, even an
    // empty string. It only seeds adding; later toggles don't read it again.
    val startAdding = remember { nav.currentBackStackEntry?.arguments?.getString("add") != null }
    // adding, query and lookup use rememberSaveable, so they survive configuration changes.
    // selectedId uses plain remember, so an open sheet is lost then.
    var adding by rememberSaveable { mutableStateOf(startAdding) }
    var query by rememberSaveable { mutableStateOf("") }
    var lookup by rememberSaveable { mutableStateOf("") }
    // Held as a MutableState object rather than a delegated var, so it can be passed to
    // ContactSelectionAction and the contact items.
    val selectedId = remember { mutableStateOf<String?>(null) }

    // The channel is consumed before navigating. Otherwise the non-null value would still be there
    // when this screen composes again, and the effect would open the same chat a second time. The
    // id is URI-encoded because it becomes a query value.
    LaunchedEffect(openedChannel) {
        val id = openedChannel ?: return@LaunchedEffect
        vm.consumeOpenedChannel()
        nav.navigate("chat?channelId=${Uri.encode(id)}")
    }

    // Both lists are derived from the collected values on every recomposition, not stored.
    val pending = incomingPending(requests)
    val shown = visibleContacts(contacts, query)
    // Item order: header, pairing entry points, optional add card, message, pending requests,
    // search field, empty note, contacts.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("PEOPLE", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                // The same button opens and closes the add section; its label follows the state.
                TextButton(onClick = { adding = !adding }) { Text(if (adding) "DONE" else "ADD") }
            }
        }
        item { PairingEntryPoints(nav, vm, showIdentity = true) }
        if (adding) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(lookup, { lookup = it }, Modifier.fillMaxWidth(), label = { Text("Username or pairing code") }, singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // FIND USER sends the trimmed lookup, while USE CODE sends it as
                            // typed. Both are disabled while a search runs or the field is blank.
                            Button(onClick = { vm.searchCallsign(lookup.trim()) }, enabled = !searching && lookup.isNotBlank()) { Text("FIND USER") }
                            OutlinedButton(onClick = { vm.searchCode(lookup) }, enabled = !searching && lookup.isNotBlank()) { Text("USE CODE") }
                        }
                        // The blocking reason is shown only while the view model reports one.
                        blocker?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        // The code and its countdown come from separate flows, so the seconds text
                        // updates without the code changing.
                        shortCode?.let { code ->
                            Text("My code: ${code.code}", style = MaterialTheme.typography.titleMedium)
                            Text("Expires in ${expiresIn}s", style = MaterialTheme.typography.bodySmall)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Disabled while a code is being generated, so repeated taps don't
                            // start a second request.
                            OutlinedButton(onClick = vm::generateCode, enabled = !generating) { Text(if (generating) "GENERATING…" else "MY CODE") }
                            OutlinedButton(onClick = { nav.navigate("scanQr") }) { Text("SCAN QR") }
                            OutlinedButton(onClick = { nav.navigate("phoneContacts") }) { Text("PHONE") }
                        }
                    }
                }
            }
        }
        // The message item exists only while the message is non-null, so items below it shift when
        // it appears.
        message?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.secondary) } }
        // Request keys carry a "request-" prefix and contact keys a "contact-" prefix. A request
        // and a contact with the same id therefore still get distinct keys, which the LazyColumn
        // requires.
        items(pending.size, key = { "request-${pending[it].id}" }, contentType = PeopleScreenItemContentType({ "request" }, pending)) { index ->
            PeopleScreenPairingRequestItem(pending, vm)(this, index)
        }
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("Search people") }, singleLine = true)
        }
        if (shown.isEmpty()) {
            // An empty result tells two cases apart: no contacts at all, or contacts that the
            // query filtered out.
            item { Text(if (contacts.isEmpty()) "No contacts yet" else "No one matches", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Each contact row receives selectedId, so a tap can set it and open the sheet below.
        items(shown.size, key = { "contact-${shown[it].id}" }, contentType = PeopleScreenContactItemContentType({ "contact" }, shown)) { index ->
            PeopleScreenContactItem(shown, selectedId)(this, index)
        }
    }

    // Shown while the view model holds a confirmation target. Both dismissing and CANCEL call
    // cancelConfirmation. SEND REQUEST is disabled only while the submission state is Loading, so
    // it can't be tapped again while a request is in flight.
    confirmation?.let { target ->
        AlertDialog(
            onDismissRequest = vm::cancelConfirmation,
            confirmButton = {
                Button(onClick = vm::confirmPairing, enabled = requestState != PairingRequestSubmissionState.Loading) { Text("SEND REQUEST") }
            },
            dismissButton = { TextButton(onClick = vm::cancelConfirmation) { Text("CANCEL") } },
            title = { Text("Connect with this person?") },
            text = {
                Column {
                    // The dialog names the person from the target's own data, not from the contact
                    // list.
                    Text(target.person.displayName, style = MaterialTheme.typography.titleMedium)
                    Text(target.person.callsign, color = MaterialTheme.colorScheme.primary)
                }
            },
        )
    }
    // The block toggle goes from Blocked to Trusted and from anything else to Blocked. A Pending
    // contact that is blocked and then unblocked therefore ends up Trusted.
    selectedId.value?.let { id ->
        contacts.firstOrNull { it.id == id }?.let { contact ->
            ContactActionSheet(
                contact = contact,
                onDismiss = { selectedId.value = null },
                onChat = { vm.startDirect(contact) },
                onRename = { vm.renameContact(contact.id, it) },
                onFavorite = { vm.toggleFavorite(contact) },
                onIce = { vm.toggleIce(contact) },
                onBlockToggle = { vm.trust(contact.id, if (contact.trustStatus == TrustStatus.Blocked) TrustStatus.Trusted else TrustStatus.Blocked) },
                onDelete = { vm.remove(contact.id) },
                onDetails = { nav.navigate("people/${Uri.encode(contact.id)}") },
            )
        }
    }
}

/**
 * One contact, from the route's contactId: names, about text and every action on them. A call
 * dials the number the contact shares (PeopleViewModel.callTarget).
 */
@Composable
fun ContactScreen(nav: NavController, vm: PeopleViewModel = hiltViewModel()) {
    // The contactId argument is decoded once. A missing argument becomes an empty string, which
    // matches no contact, so the screen shows the not-on-device notice.
    val contactId = remember { Uri.decode(nav.currentBackStackEntry?.arguments?.getString("contactId").orEmpty()) }
    val contacts by vm.contacts.collectAsState()
    val about by vm.contactAbout.collectAsState()
    val message by vm.message.collectAsState()
    val openedChannel by vm.openedChannel.collectAsState()
    val callTarget by vm.callTarget.collectAsState()
    val context = LocalContext.current
    // Looked up again on each recomposition, so renames and trust changes show at once, and a
    // deleted contact turns into the notice.
    val contact = contacts.firstOrNull { it.id == contactId }
    var sheetOpen by remember { mutableStateOf(false) }

    // Keyed on remoteUserId, so it also runs when the contact first appears after the list loads.
    // While there is no contact, nothing is fetched.
    LaunchedEffect(contact?.remoteUserId) { contact?.let(vm::refreshAbout) }
    // Same consume-then-navigate order as the list screen, for the same reason.
    LaunchedEffect(openedChannel) {
        val id = openedChannel ?: return@LaunchedEffect
        vm.consumeOpenedChannel()
        nav.navigate("chat?channelId=${Uri.encode(id)}")
    }
    // The target is consumed before dialing, so each number opens the dialer once. runCatching
    // keeps a failed startActivity, such as no app handling ACTION_DIAL, from crashing the screen;
    // the failure is dropped.
    LaunchedEffect(callTarget) {
        val number = callTarget ?: return@LaunchedEffect
        vm.consumeCallTarget()
        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // The column scrolls because about text and messages can make it taller than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { nav.popBackStack() }) { Text("BACK") }
        // return@Column leaves only the column's content lambda, so nothing below the notice is
        // drawn for an unknown id.
        if (contact == null) {
            Text("This contact is not on this device.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        Card { ContactCardContent(contact) }
        // About text is looked up by remoteUserId; a missing or blank entry shows nothing.
        contact.remoteUserId?.let { about[it] }?.takeIf { it.isNotBlank() }?.let { Text(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // CHAT is hidden for blocked contacts, while CALL is offered for any status.
            if (contact.trustStatus != TrustStatus.Blocked) Button(onClick = { vm.startDirect(contact) }) { Text("CHAT") }
            OutlinedButton(onClick = { vm.call(contact) }) { Text("CALL") }
            OutlinedButton(onClick = { sheetOpen = true }) { Text("MORE") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // DEVICES needs a non-blank remote id, which is encoded so it stays one path segment.
            contact.remoteUserId?.takeIf { it.isNotBlank() }?.let { remote ->
                OutlinedButton(onClick = { nav.navigate("contactDevices/${Uri.encode(remote)}") }) { Text("DEVICES") }
            }
            // Pairing can be requested for any status except Trusted and Blocked.
            if (contact.trustStatus != TrustStatus.Trusted && contact.trustStatus != TrustStatus.Blocked) {
                OutlinedButton(onClick = { vm.requestPairing(contact) }) { Text("REQUEST PAIRING") }
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
    }

    // contact is checked again because the early return above only left the Column, not this
    // function.
    if (sheetOpen && contact != null) {
        // Unlike the list's sheet, delete also pops back, since this page's contact is gone after
        // removal. There is no details action because this is the details page.
        ContactActionSheet(
            contact = contact,
            onDismiss = { sheetOpen = false },
            onChat = { vm.startDirect(contact) },
            onRename = { vm.renameContact(contact.id, it) },
            onFavorite = { vm.toggleFavorite(contact) },
            onIce = { vm.toggleIce(contact) },
            onBlockToggle = { vm.trust(contact.id, if (contact.trustStatus == TrustStatus.Blocked) TrustStatus.Trusted else TrustStatus.Blocked) },
            onDelete = { vm.remove(contact.id); nav.popBackStack() },
        )
    }
}
