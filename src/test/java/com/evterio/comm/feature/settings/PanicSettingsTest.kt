/*
 * Drives PanicSettingsViewModel over the PanicModeStore for this process, with a PeopleRepository
 * that answers contacts with four fixed contacts. Changes are read back from model.state at once.
 * The exceptions are addIce and addFavorites, which run after a collector has filled the model's
 * contacts and are awaited with settle.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import com.evterio.comm.core.panic.PanicModeStore
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.PeopleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Panic lock settings: who receives the alert, and when the lock may be switched off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PanicSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = PanicModeStore.get(context)
    /**
     * One contact per rule: ICE only, favourite only, both, and an ICE contact that is blocked.
     */
    private val contacts = listOf(
        contact("ice", ice = true),
        contact("fav", favorite = true),
        contact("both", ice = true, favorite = true),
        contact("blocked-ice", ice = true, trust = TrustStatus.Blocked),
    )
    private val model = PanicSettingsViewModel(
        stand<PeopleRepository>("contacts" to { _ -> flowOf(contacts) }),
        context,
    )
    /**
     * Dispatchers.Main runs on the main looper that settle pumps under Robolectric; the scope is
     * cancelled after each test.
     */
    private val watcher = CoroutineScope(Dispatchers.Main)

    // The store is one per process, so each test starts it from the defaults.
    @Before
    fun reset() {
        store.clear()
        store.setEnabled(true)
        // Passing the current recipients back removes them all, leaving none.
        store.removeRecipients(store.state.value.recipientContactIds)
        store.setShareLastKnownLocation(false)
    }

    @After
    fun stop() = watcher.cancel()

    private fun contact(id: String, ice: Boolean = false, favorite: Boolean = false, trust: TrustStatus = TrustStatus.Trusted) =
        InRangeContact(
            id = id, deviceId = "d-$id", callsign = "CS-$id", displayName = id, publicIdentityKey = "",
            keyFingerprint = "", trustStatus = trust, createdAt = 1L, isFavorite = favorite, isIce = ice,
        )

    private fun watchContacts() {
        // Collecting keeps the model's contacts flow active; the wait ends once all four contacts
        // are in its value.
        watcher.launch { model.contacts.collect {} }
        settle { model.contacts.value.size == contacts.size }
    }

    @Test
    fun onlyTrustedContactsCanBeToggledAsRecipients() {
        model.toggle(contacts[0])
        // contacts[3] is blocked, so toggling it changes nothing.
        model.toggle(contacts[3])
        assertEquals(setOf("ice"), model.state.value.recipientContactIds)
        // A second toggle removes the recipient again.
        model.toggle(contacts[0])
        assertTrue(model.state.value.recipientContactIds.isEmpty())
    }

    @Test
    fun iceAndFavoritesAddOnlyTrustedMatches() {
        watchContacts()
        model.addIce()
        settle { model.state.value.recipientContactIds.isNotEmpty() }
        // The blocked ICE contact is left out.
        assertEquals(setOf("ice", "both"), model.state.value.recipientContactIds)
        model.addFavorites()
        settle { "fav" in model.state.value.recipientContactIds }
        // The ICE picks stay, and both, already present, is not duplicated.
        assertEquals(setOf("ice", "both", "fav"), model.state.value.recipientContactIds)
    }

    @Test
    fun anActiveLockIsTurnedOffOnlyThroughAuthorization() {
        assertTrue(store.activate())
        // While the lock is active, setEnabled(false) is ignored.
        model.setEnabled(false)
        assertTrue(model.state.value.enabled)
        assertTrue(model.state.value.active)

        // Only after deactivateAuthorized clears the active lock does setEnabled(false) take
        // effect.
        model.deactivateAuthorized()
        assertFalse(model.state.value.active)
        model.setEnabled(false)
        assertFalse(model.state.value.enabled)
        model.setEnabled(true)
        assertTrue(model.state.value.enabled)
    }

    @Test
    fun sharingTheLastKnownLocationIsAChoice() {
        // Each change shows in state without settle, so the store updates synchronously.
        model.setShareLocation(true)
        assertTrue(model.state.value.shareLastKnownLocation)
        model.setShareLocation(false)
        assertFalse(model.state.value.shareLastKnownLocation)
    }
}
