/*
 * Persists push setup state and recent push activity in a private SharedPreferences file and
 * publishes it as a StateFlow of PushRuntimeSnapshot. Every mark method writes its keys and then
 * rebuilds the snapshot through read(), so collectors only see values that came from preferences,
 * and the state survives process restarts. The token flag, the registered device id and the
 * registration state are stored together so tokenRegisteredFor can check them against a caller's
 * id.
 */
package com.evterio.comm.core.push

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PushRuntimeState @Inject constructor(
    @ApplicationContext context: Context
) {
    private val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Must stay below preferences, because field initializers run in order and read() needs
     * preferences to be set.
     */
    private val _state = MutableStateFlow(read())
    val state = _state.asStateFlow()

    fun markFirebaseReady(ready: Boolean) = update(firebaseReady = ready)
    fun markBackendReady(ready: Boolean) = update(backendReady = ready)
    /**
     * Stores the device id next to the flag, so tokenRegisteredFor can later compare against it.
     */
    fun markTokenRegistered(deviceId: String) {
        preferences.edit()
            .putBoolean(KEY_TOKEN_REGISTERED, true)
            .putString(KEY_REGISTERED_DEVICE_ID, deviceId)
            .putString(KEY_REGISTRATION_STATE, FirebaseRegistrationState.REGISTERED.name)
            .apply()
        _state.value = read()
    }
    /**
     * Keeps the stored device id, unlike markTokenDisabled, which also removes it.
     */
    fun markTokenPending() {
        preferences.edit()
            .putBoolean(KEY_TOKEN_REGISTERED, false)
            .putString(KEY_REGISTRATION_STATE, FirebaseRegistrationState.PENDING.name)
            .apply()
        _state.value = read()
    }
    fun markTokenFailed() {
        preferences.edit()
            .putBoolean(KEY_TOKEN_REGISTERED, false)
            .putString(KEY_REGISTRATION_STATE, FirebaseRegistrationState.FAILED.name)
            .apply()
        _state.value = read()
    }
    fun markTokenDisabled() {
        preferences.edit()
            .putBoolean(KEY_TOKEN_REGISTERED, false)
            .putString(KEY_REGISTRATION_STATE, FirebaseRegistrationState.PENDING.name)
            .remove(KEY_REGISTERED_DEVICE_ID)
            .apply()
        _state.value = read()
    }

    /**
     * True only if the id is non-blank, the flag is set and the stored id matches exactly; for
     * example, with "a1" stored, querying "a1" after markTokenPending gives false because the flag
     * was cleared.
     */
    fun tokenRegisteredFor(deviceId: String?): Boolean = !deviceId.isNullOrBlank() && preferences.getBoolean(KEY_TOKEN_REGISTERED, false) && preferences.getString(KEY_REGISTERED_DEVICE_ID, null) == deviceId

    /**
     * Transport is cut to 32 characters and the event id to its first 8; a null or blank event id
     * leaves the previous prefix in place.
     */
    fun markWake(eventId: String? = null, transport: String = "FCM_FID", timestamp: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putLong(KEY_LAST_WAKE, timestamp)
            .putString(KEY_LAST_TRANSPORT, transport.take(32))
            .apply { eventId?.takeIf { it.isNotBlank() }?.let { putString(KEY_LAST_EVENT_PREFIX, it.take(8)) } }
            .apply()
        _state.value = read()
    }

    fun markNotificationPosted(timestamp: Long = System.currentTimeMillis()) {
        preferences.edit().putLong(KEY_LAST_NOTIFICATION_POSTED, timestamp).apply()
        _state.value = read()
    }

    fun markSync(timestamp: Long = System.currentTimeMillis()) {
        preferences.edit().putLong(KEY_LAST_SYNC, timestamp).apply()
        _state.value = read()
    }

    /**
     * A null argument leaves its key untouched, so marking one readiness flag never resets the
     * other.
     */
    private fun update(firebaseReady: Boolean? = null, backendReady: Boolean? = null) {
        // The inner apply is Kotlin's scope function on the editor; the outer apply() commits the
        // edit.
        preferences.edit()
            .apply {
                firebaseReady?.let { putBoolean(KEY_FIREBASE_READY, it) }
                backendReady?.let { putBoolean(KEY_BACKEND_READY, it) }
            }
            .apply()
        // SharedPreferences.apply() updates the in-memory values immediately, so this read already
        // sees the new flags.
        _state.value = read()
    }

    /**
     * Any timestamp of zero or below, including a missing key, becomes null; for example, never
     * calling markSync leaves lastSyncAt null.
     */
    private fun read() = PushRuntimeSnapshot(
        firebaseClientReady = preferences.getBoolean(KEY_FIREBASE_READY, false),
        tokenRegistered = preferences.getBoolean(KEY_TOKEN_REGISTERED, false),
        registrationState = runCatching {
            // An unrecognised stored name makes valueOf throw, and runCatching turns that into
            // PENDING.
            FirebaseRegistrationState.valueOf(preferences.getString(KEY_REGISTRATION_STATE, FirebaseRegistrationState.PENDING.name) ?: FirebaseRegistrationState.PENDING.name)
        }.getOrDefault(FirebaseRegistrationState.PENDING),
        backendReady = preferences.getBoolean(KEY_BACKEND_READY, false),
        lastWakeAt = preferences.getLong(KEY_LAST_WAKE, 0L).takeIf { it > 0L },
        lastSyncAt = preferences.getLong(KEY_LAST_SYNC, 0L).takeIf { it > 0L },
        lastNotificationPostedAt = preferences.getLong(KEY_LAST_NOTIFICATION_POSTED, 0L).takeIf { it > 0L },
        lastEventPrefix = preferences.getString(KEY_LAST_EVENT_PREFIX, null),
        lastTransport = preferences.getString(KEY_LAST_TRANSPORT, null)
    )

    private companion object {
        // Renaming this file or any key below makes previously saved values unreadable, so every
        // field falls back to its default.
        const val PREFS = "anonincog_push_runtime_v1"
        const val KEY_FIREBASE_READY = "firebase_ready"
        const val KEY_TOKEN_REGISTERED = "token_registered"
        const val KEY_REGISTERED_DEVICE_ID = "registered_device_id"
        const val KEY_REGISTRATION_STATE = "registration_state"
        const val KEY_BACKEND_READY = "backend_ready"
        const val KEY_LAST_WAKE = "last_wake_at"
        const val KEY_LAST_SYNC = "last_sync_at"
        const val KEY_LAST_NOTIFICATION_POSTED = "last_notification_posted_at"
        const val KEY_LAST_EVENT_PREFIX = "last_event_prefix"
        const val KEY_LAST_TRANSPORT = "last_transport"
    }
}
