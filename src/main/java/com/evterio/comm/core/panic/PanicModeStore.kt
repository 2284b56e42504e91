/*
 * Keeps panic-alert state in one process-wide instance, mirrored into private SharedPreferences
 * and exposed as a StateFlow. Obtain it through get, because the constructor is private. Stored
 * values are read once, when the instance is built. Every mutator copies the current flow value
 * and hands it to write. write queues the disk commit with apply and then publishes the value, so
 * observers see each change before the disk write finishes.
 */
package com.evterio.comm.core.panic

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local-only panic state, persisted in shared preferences.
 */
class PanicModeStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(read())
    val state: StateFlow<PanicModeState> = _state.asStateFlow()

    /**
     * Returns false without writing when the alert is disabled or already active, so the first
     * activation time is kept.
     */
    fun activate(nowEpochMs: Long = System.currentTimeMillis()): Boolean {
        if (!_state.value.enabled || _state.value.active) return false
        write(_state.value.copy(active = true, activatedAtEpochMs = nowEpochMs))
        return true
    }
    /**
     * Disabling also ends an active alert and clears its time. Enabling leaves active and
     * activatedAtEpochMs unchanged.
     */
    fun setEnabled(enabled: Boolean) { write(if (enabled) _state.value.copy(enabled = true) else _state.value.copy(enabled = false, active = false, activatedAtEpochMs = null)) }
    fun clear() { write(_state.value.copy(active = false, activatedAtEpochMs = null)) }
    /**
     * Ids are trimmed and blank ids are ignored. Being a Set, the recipients collapse duplicates,
     * so adding an id twice leaves one entry.
     */
    fun setRecipient(contactId: String, selected: Boolean) { val id = contactId.trim(); if (id.isEmpty()) return; val next = _state.value.recipientContactIds.toMutableSet(); if (selected) next.add(id) else next.remove(id); write(_state.value.copy(recipientContactIds = next)) }
    fun addRecipients(contactIds: Collection<String>) { val next = _state.value.recipientContactIds.toMutableSet().apply { addAll(contactIds.map(String::trim).filter { it.isNotEmpty() }) }; write(_state.value.copy(recipientContactIds = next)) }
    fun removeRecipients(contactIds: Collection<String>) { val removed = contactIds.map(String::trim).filter { it.isNotEmpty() }.toSet(); val next = _state.value.recipientContactIds.toMutableSet().apply { removeAll(removed) }; write(_state.value.copy(recipientContactIds = next)) }
    fun setShareLastKnownLocation(enabled: Boolean) { write(_state.value.copy(shareLastKnownLocation = enabled)) }

    /**
     * A stored time of 0 means none, so any non-positive stored value reads back as null. Missing
     * keys fall back to the same defaults that PanicModeState declares.
     */
    private fun read() = PanicModeState(enabled = prefs.getBoolean(KEY_ENABLED, true), active = prefs.getBoolean(KEY_ACTIVE, false), activatedAtEpochMs = prefs.getLong(KEY_ACTIVATED_AT, 0L).takeIf { it > 0L }, recipientContactIds = prefs.getStringSet(KEY_RECIPIENTS, emptySet())?.toSet().orEmpty(), shareLastKnownLocation = prefs.getBoolean(KEY_SHARE_LOCATION, false))
    private fun write(value: PanicModeState) { prefs.edit().putBoolean(KEY_ENABLED, value.enabled).putBoolean(KEY_ACTIVE, value.active).putLong(KEY_ACTIVATED_AT, value.activatedAtEpochMs ?: 0L).putStringSet(KEY_RECIPIENTS, value.recipientContactIds.toSet()).putBoolean(KEY_SHARE_LOCATION, value.shareLastKnownLocation).apply(); _state.value = value }

    companion object {
        @Volatile private var instance: PanicModeStore? = null
        /**
         * Uses double-checked locking on the volatile field, so concurrent first calls build only
         * one store. The store keeps only the application context.
         */
        fun get(context: Context): PanicModeStore = instance ?: synchronized(this) { instance ?: PanicModeStore(context.applicationContext).also { instance = it } }
        private const val PREFS = "anonincog_comms_panic_v1"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_ACTIVE = "active"
        private const val KEY_ACTIVATED_AT = "activated_at"
        private const val KEY_RECIPIENTS = "recipient_contact_ids"
        private const val KEY_SHARE_LOCATION = "share_last_known_location"
    }
}
