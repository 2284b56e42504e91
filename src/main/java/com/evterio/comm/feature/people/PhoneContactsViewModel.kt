/*
 * Loads the device's phone contacts into UI state, then asks a Supabase RPC which of their E.164
 * numbers belong to discoverable profiles and attaches the matches. refresh reads contacts on the
 * IO dispatcher, publishes the local list first, and then publishes it again with any matches
 * attached. pair sends a pairing request by phone number. invite fetches a short code from the
 * pairing data source and holds an SMS invite until consumeSmsInvite clears it. All status text
 * goes through show, which keeps one message at a time and clears it after three seconds.
 */
package com.evterio.comm.feature.people

import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@HiltViewModel
class PhoneContactsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: SupabaseClient,
    private val pairing: IdentityPairingRemoteDataSource,
) : ViewModel() {
    val contacts = MutableStateFlow<List<PhoneContactUi>>(emptyList())
    val loading = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    val smsInvite = MutableStateFlow<SmsPairingInvite?>(null)
    /**
     * Holds the pending auto-clear, so a newer message cancels the older message's timer.
     */
    private var messageJob: Job? = null

    fun refresh() {
        // The loading flag also works as a guard: a call made while a refresh is running returns
        // at once. The finally block resets the flag, including on the early return for an empty
        // batch.
        if (loading.value) return
        loading.value = true
        viewModelScope.launch {
            try {
            val localContacts = withContext(Dispatchers.IO) { readPhoneContacts() }
            // The local list is published before the lookup, so contacts appear even if the RPC is
            // slow or fails.
            contacts.value = localContacts
            // Only normalized numbers are sent, deduplicated and capped at the first 250 in name
            // order; contacts past the cap get no match.
            val batch = localContacts.mapNotNull { it.e164Number }
                .distinct()
                .take(250)
            if (batch.isEmpty()) return@launch
            // Any RPC or decode failure becomes an empty map, so every anonProfile ends up null
            // instead of the refresh failing.
            val matches = runCatching {
                client.postgrest.rpc(
                    "find_profiles_by_phones_v1",
                    buildJsonObject {
                        putJsonArray("p_phones") { batch.forEach { add(it) } }
                    },
                ).decodeList<DiscoverablePhoneProfile>()
            }.getOrDefault(emptyList()).associateBy { it.phoneE164 }
            // A contact with no E.164 number, or with no matching profile, gets a null
            // anonProfile.
            contacts.value = localContacts.map { contact ->
                contact.copy(anonProfile = contact.e164Number?.let(matches::get))
            }
            } finally {
                loading.value = false
            }
        }
    }

    fun pair(contact: PhoneContactUi) {
        val phone = contact.e164Number
        // A number with neither a + nor a 00 prefix cannot be matched, so the user is told and no
        // RPC is made.
        if (phone == null) {
            show("This number needs a +country code before it can be matched.")
            return
        }
        viewModelScope.launch {
            runCatching {
                client.postgrest.rpc(
                    "request_pairing_by_phone_v1",
                    buildJsonObject { put("p_phone_e164", phone) },
                ).decodeAs<PhonePairingResponse>()
            }.onSuccess { response ->
                if (response.success) show("Pairing request sent") else show(response.message ?: "Could not send pairing request")
            }.onFailure { show(it.message ?: "Could not send pairing request") }
        }
    }

    fun invite(contact: PhoneContactUi) {
        viewModelScope.launch {
            // The invite carries rawNumber, so a contact without a country code can still be
            // invited by SMS.
            when (val result = pairing.createShortCode()) {
                is RemoteResult.Success -> smsInvite.value = SmsPairingInvite(contact.rawNumber, result.value.code)
                is RemoteResult.Failure -> show(result.message)
            }
        }
    }

    /**
     * Clears the invite once the UI has acted on it.
     */
    fun consumeSmsInvite() { smsInvite.value = null }

    private fun show(text: String) {
        messageJob?.cancel()
        // Messages are cut to 180 characters.
        message.value = text.take(180)
        messageJob = viewModelScope.launch { delay(3_000L); message.value = null }
    }

    private fun readPhoneContacts(): List<PhoneContactUi> {
        val permission = android.Manifest.permission.READ_CONTACTS
        // Without READ_CONTACTS the result is an empty list, which refresh publishes before
        // returning early.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return emptyList()
        val out = mutableListOf<PhoneContactUi>()
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // If the query returns null, the method returns an empty list.
        context.contentResolver.query(
            uri,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                // A blank name falls back to "Contact", and a row with a blank number is skipped.
                val name = cursor.getString(nameIndex).orEmpty().ifBlank { "Contact" }
                val number = cursor.getString(numberIndex).orEmpty().trim()
                if (number.isBlank()) continue
                out += PhoneContactUi(
                    key = "$id:$number",
                    name = name,
                    rawNumber = number,
                    e164Number = normalizeForDiscovery(number),
                )
            }
        }
        // Rows are deduplicated by lowercased name plus normalized number, and the first row is
        // kept. For example, "Ann" with "+44 20 7946 0000" and "Ann" with "+442079460000" become
        // one entry.
        return out.distinctBy { it.name.lowercase() to PhoneNumberUtils.normalizeNumber(it.rawNumber) }
    }

    // Returns the number in E.164 form, or null when it carries no international prefix.
    private fun normalizeForDiscovery(input: String): String? {
        val normalized = PhoneNumberUtils.normalizeNumber(input).orEmpty()
        val e164 = when {
            normalized.startsWith("+") -> normalized
            // The international 00 prefix becomes a plus, so "00442079460000" becomes
            // "+442079460000".
            normalized.startsWith("00") -> "+" + normalized.drop(2)
            else -> return null
        }
        // The result must be a plus sign followed by 7 to 15 digits with no leading zero. For
        // example, "+12345" has only 5 digits, so it gives null.
        return e164.takeIf { it.matches(Regex("^\\+[1-9][0-9]{6,14}$")) }
    }
}
