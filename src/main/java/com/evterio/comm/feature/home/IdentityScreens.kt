package com.evterio.comm.feature.home

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import kotlinx.coroutines.launch

/**
 * My pairing identity: the QR and the short code another phone pairs with. Both stay hidden until
 * the local PIN is entered, and are hidden again on leaving the screen. [showBack] is off where
 * the screen sits in the tab shell.
 */
@Composable
fun IdentityScreen(nav: NavController, showBack: Boolean = true, vm: IdentityViewModel = hiltViewModel()) {
    val identity by vm.identity.collectAsState()
    val state by vm.state.collectAsState()
    val payload = vm.visibleQrPayload.collectAsState()
    val qrDisclosure by vm.qrDisclosure.collectAsState()
    val qrExpiresIn by vm.expiresInSeconds.collectAsState()
    val code by vm.visibleShortCode.collectAsState()
    val codeDisclosure by vm.codeDisclosure.collectAsState()
    val codeExpiresIn by vm.codeExpiresInSeconds.collectAsState()
    val generating by vm.generatingCode.collectAsState()
    val blocker by vm.pairingCodeBlocker.collectAsState()
    val actionError by vm.actionError.collectAsState()
    val producer = remember(payload) { PayloadBitmapProducer(payload) }
    val qr by produceState<Bitmap?>(null, payload.value) { with(producer) { produce() } }

    DisposableEffect(Unit) { onDispose { vm.concealPairingSecrets() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (showBack) TextButton(onClick = { nav.popBackStack() }) { Text("BACK") }
        Text("MY IDENTITY", style = MaterialTheme.typography.headlineMedium)
        Text(ContactIdentity.self(identity), style = MaterialTheme.typography.titleMedium)
        Text(
            when (val current = state) {
                PairingIdentityState.Ready -> "Ready to pair"
                is PairingIdentityState.Error -> current.message
                else -> "Connecting…"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("PAIRING QR", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                val bitmap = qr
                if (bitmap != null && payload.value.isNotBlank()) {
                    Image(bitmap.asImageBitmap(), "My pairing QR", Modifier.size(240.dp))
                    Text("Expires in ${qrExpiresIn}s", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = vm::concealQr) { Text("HIDE") }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Button(onClick = vm::requestQrReveal, enabled = state == PairingIdentityState.Ready) { Text("SHOW QR") }
                        OutlinedButton(onClick = vm::refreshQr) { Text("NEW QR") }
                    }
                }
                qrDisclosure.error?.takeIf { !qrDisclosure.promptVisible }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("PAIRING CODE", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                val shown = code
                if (shown != null) {
                    Text(shown.code, style = MaterialTheme.typography.headlineSmall)
                    Text("Expires in ${codeExpiresIn}s", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = vm::concealCode) { Text("HIDE") }
                } else {
                    Button(onClick = vm::requestCodeReveal, enabled = !generating) { PairingCodeLabel(generating)(this) }
                }
                blocker?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = vm::retry) { Text("RECONNECT") }
            OutlinedButton(onClick = { nav.navigate("scanQr") }) { Text("SCAN A QR") }
        }
    }

    if (qrDisclosure.promptVisible) {
        PinPromptDialog(qrDisclosure, onSubmit = vm::verifyQrPin, onDismiss = vm::dismissQrPinPrompt)
    }
    if (codeDisclosure.promptVisible) {
        PinPromptDialog(codeDisclosure, onSubmit = vm::verifyCodePin, onDismiss = vm::dismissCodePinPrompt)
    }
}

/** The six-digit PIN check in front of the QR and the code. */
@Composable
private fun PinPromptDialog(disclosure: QrDisclosureState, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSubmit(pin) }, enabled = pin.length == 6 && !disclosure.submitting) { Text("Unlock") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Enter your PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    pin,
                    { value -> if (value.length <= 6 && value.all(Char::isDigit)) pin = value },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                disclosure.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * My profile: photo, display name, username, about, the phone number for calls and discovery,
 * and the account. Each field saves on its own button.
 */
@Composable
fun ProfileScreen(
    nav: NavController,
    vm: IdentityViewModel = hiltViewModel(),
    photoVm: ProfilePhotoActionsViewModel = hiltViewModel(),
) {
    val identity by vm.identity.collectAsState()
    val saving by vm.saving.collectAsState()
    val actionError by vm.actionError.collectAsState()
    val availability by vm.usernameAvailability.collectAsState()
    val email by vm.accountEmail.collectAsState()
    val tier by vm.premiumTier.collectAsState()
    val multiDevice by vm.multiDeviceEnabled.collectAsState()
    val about by vm.about.collectAsState()
    val callPhone by vm.callPhone.collectAsState()
    val shareCallPhone by vm.shareCallPhone.collectAsState()
    val discoverable by vm.discoverableByPhone.collectAsState()
    val photoBusy by photoVm.busy.collectAsState()
    val photoError by photoVm.error.collectAsState()
    val currentVm by rememberUpdatedState(vm)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        currentVm.completeExternalActivity()
        uri?.let(photoVm::savePhoto)
    }
    var name by rememberSaveable(identity?.displayName) { mutableStateOf(identity?.displayName.orEmpty()) }
    var username by rememberSaveable(identity?.remoteCallsign) { mutableStateOf(identity?.remoteCallsign ?: identity?.callsign.orEmpty()) }
    var aboutDraft by rememberSaveable(about) { mutableStateOf(about) }
    var phone by rememberSaveable(callPhone) { mutableStateOf(callPhone) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { nav.popBackStack() }) { Text("BACK") }
        Text("PROFILE", style = MaterialTheme.typography.headlineMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(identity?.remoteUserId, ContactIdentity.self(identity), Modifier.size(72.dp))
            Column(Modifier.padding(start = 12.dp)) {
                TextButton(onClick = { vm.beginExternalActivity(); picker.launch("image/*") }, enabled = !photoBusy) { Text("CHANGE PHOTO") }
                TextButton(onClick = photoVm::removePhoto, enabled = !photoBusy) { Text("REMOVE PHOTO") }
            }
        }
        photoError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        ProfileField("Display name", name, { name = it }, saving) { vm.rename(name) }
        ProfileField("Username", username, { username = it; vm.checkUsername(it) }, saving) { vm.viewModelScope.launch { vm.performCallsignUpdate(username) {} } }
        availability?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        ProfileField("About", aboutDraft, { aboutDraft = it }, saving) { vm.updateAbout(aboutDraft) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone (+country code)") }, singleLine = true)
                SwitchRow("Share with trusted contacts for calls", shareCallPhone) { vm.updatePhonePreferences(phone, it, discoverable) }
                SwitchRow("Let people find me by this number", discoverable) { vm.updatePhonePreferences(phone, shareCallPhone, it) }
                TextButton(onClick = { vm.updatePhonePreferences(phone, shareCallPhone, discoverable) }, enabled = !saving) { Text("SAVE NUMBER") }
            }
        }
        actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("ACCOUNT", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                Text(email.ifBlank { "Not signed in" })
                Text("Plan: ${tier.uppercase()}${if (multiDevice) " · multi-device" else ""}", style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { nav.navigate("identity") }) { Text("MY IDENTITY") }
            OutlinedButton(onClick = vm::refreshProfileUi) { Text("REFRESH") }
            TextButton(onClick = vm::signOut) { Text("SIGN OUT", color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun ProfileField(label: String, value: String, onChange: (String) -> Unit, saving: Boolean, onSave: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onChange, Modifier.weight(1f), label = { Text(label) }, singleLine = label != "About")
        TextButton(onClick = onSave, enabled = !saving) { Text("SAVE") }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked, onChange)
    }
}
