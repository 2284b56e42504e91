/*
 * Checks visibleContacts and incomingPending, the functions that pick and order what People lists;
 * only the fields these rules read vary between the test contacts.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PairingDirection
import com.evterio.comm.domain.model.PairingRequest
import com.evterio.comm.domain.model.TrustStatus
import org.junit.Assert.assertEquals
import org.junit.Test

/** How People lists contacts and requests: favourites first, names in order, search, pending. */
class ContactListRulesTest {
    private fun contact(
        id: String,
        displayName: String,
        callsign: String = "",
        nickname: String = "",
        favorite: Boolean = false,
    ) = InRangeContact(
        id = id, deviceId = "d-$id", callsign = callsign, displayName = displayName, publicIdentityKey = "",
        keyFingerprint = "", trustStatus = TrustStatus.Trusted, createdAt = 0L, isFavorite = favorite,
        privateNickname = nickname,
    )

    /**
     * Lower-case and a favourite, so it sorts first regardless of its name.
     */
    private val zed = contact("1", "zed", favorite = true)
    private val anna = contact("2", "Anna", callsign = "NORTH-STAR")
    private val bob = contact("3", "Bob", nickname = "Uncle B")
    private val carl = contact("4", "carl")

    @Test
    fun favouritesComeFirstThenNamesIgnoringCaseWithTheNicknameAsName() {
        // Favourite zed comes first, then Anna and carl, with Bob last because his nickname Uncle
        // B is the name sorted on; carl landing between them shows that case is ignored.
        assertEquals(listOf("1", "2", "4", "3"), visibleContacts(listOf(carl, bob, anna, zed), "").map { it.id })
    }

    @Test
    fun theSearchMatchesNamesNicknamesAndCallsignsIgnoringCaseAndBlanks() {
        val all = listOf(carl, bob, anna, zed)
        // The query is trimmed and compared ignoring case, so it finds Anna by callsign.
        assertEquals(listOf("2"), visibleContacts(all, "  north-star ").map { it.id })
        assertEquals(listOf("3"), visibleContacts(all, "uncle").map { it.id })
        // The display name still matches even though the nickname is what sorts.
        assertEquals(listOf("3"), visibleContacts(all, "BOB").map { it.id })
        assertEquals(emptyList<String>(), visibleContacts(all, "nobody").map { it.id })
    }

    @Test
    fun onlyIncomingRequestsStillPendingAreListedOldestFirst() {
        fun request(id: String, direction: PairingDirection, status: TrustStatus, createdAt: Long) =
            PairingRequest(id, "", null, status, createdAt, direction)
        val requests = listOf(
            request("late", PairingDirection.Incoming, TrustStatus.Pending, 20),
            request("mine", PairingDirection.Outgoing, TrustStatus.Pending, 5),
            request("done", PairingDirection.Incoming, TrustStatus.Trusted, 1),
            request("early", PairingDirection.Incoming, TrustStatus.Pending, 10),
        )
        // Outgoing and already trusted requests drop out; the rest sort by createdAt ascending, 10
        // before 20.
        assertEquals(listOf("early", "late"), incomingPending(requests).map { it.id })
    }
}
