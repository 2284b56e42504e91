package com.evterio.comm.feature.chat

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.SupabaseAuthInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * A trip connected to a group chat on this device. kind is "invite" for a Roam Together join link
 * (anyone holding it may join) and "trip" for a link to an existing trip.
 */
data class GroupTripConnection(
    val url: String,
    val label: String,
    val kind: String,
)

/** Checks trip links before they are stored, opened or shared, and words the shared message. */
object GroupTripLinkContract {
    private const val MAX_URL_LENGTH = 2048
    private const val MAX_LABEL_LENGTH = 120

    /**
     * Accepts only an https link with a host and no user info, up to 2048 characters; anything
     * else throws with a message meant for the user. A trusted Roam join link becomes an
     * invitation. A blank label becomes "Group trip".
     */
    fun parse(url: String, label: String): GroupTripConnection {
        val trimmed = url.trim()
        require(trimmed.isNotEmpty() && trimmed.length <= MAX_URL_LENGTH) { "Enter the trip's web link." }
        val uri = Uri.parse(trimmed)
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null) {
            "Only secure https trip links can be connected."
        }
        val kind = if (trustedRoamJoinLink(trimmed) != null) "invite" else "trip"
        val name = label.trim().take(MAX_LABEL_LENGTH).ifBlank { "Group trip" }
        return GroupTripConnection(url = trimmed, label = name, kind = kind)
    }

    /** The chat message that shares a connection: a title line naming the trip, then the link. */
    fun message(connection: GroupTripConnection): String {
        val title = if (connection.kind == "invite") "GROUP TRIP INVITATION" else "GROUP TRIP"
        return "🧭 $title · ${connection.label}\n${connection.url}"
    }
}

/**
 * The trip connected to one chat for one account, kept only on this device. Keys hold the
 * account id, so another account signed in on the device never sees it.
 */
class GroupTripLinkStore(
    context: Context,
    private val accountId: String,
    private val channelId: String,
) {
    private val prefs = context.applicationContext
        .getSharedPreferences("anonincog_group_trip_links_v1", Context.MODE_PRIVATE)

    /** The saved connection, re-checked through parse, or null when none is saved. */
    fun load(): GroupTripConnection? {
        val stored = prefs.getString(key(), null) ?: return null
        val json = JSONObject(stored)
        return GroupTripLinkContract.parse(json.getString("url"), json.optString("label"))
    }

    fun save(connection: GroupTripConnection) {
        val json = JSONObject().put("url", connection.url).put("label", connection.label)
        // commit, not apply, so a failed write reaches the caller's runCatching.
        check(prefs.edit().putString(key(), json.toString()).commit()) { "Trip connection could not be saved." }
    }

    fun remove() {
        check(prefs.edit().remove(key()).commit()) { "Trip connection could not be removed." }
    }

    private fun key() = "trip:$accountId:$channelId"
}

/**
 * Which account may use the group trip panel. Sends are checked against the account signed in at
 * the moment of sending, so a link never goes out after the account changed.
 */
@HiltViewModel
class GroupTripLinkAccountViewModel @Inject constructor(
    private val auth: SupabaseAuthManager,
) : ViewModel() {
    val authState: StateFlow<SupabaseAuthInfo> = auth.state

    /** The signed-in, non-anonymous account id, or null. */
    fun currentAccountId(): String? =
        auth.state.value.takeUnless { it.anonymous }?.remoteUserId?.takeIf { it.isNotBlank() }

    /** Passes text to send only while accountId is still the signed-in account. */
    fun submitForAccount(accountId: String, text: String, send: (String) -> Unit) {
        check(currentAccountId() == accountId) { "The signed-in account changed." }
        send(text)
    }
}
