/*
 * Persists the app's user settings in a Preferences DataStore file and exposes them as a flow of
 * Settings. Reads go through the settings flow, which rebuilds a whole Settings object from the
 * stored preferences on each DataStore emission. It supplies a default for every absent key and
 * for any enum name that no longer parses. Writes go through update, which copies every field of a
 * Settings into the store in one edit, so it takes a complete object rather than a delta. Both
 * directions share the private PreferenceKeys table, whose strings are the on-disk identifiers,
 * and the do-not-disturb value is also handed to CommsDoNotDisturb.
 */
package com.evterio.comm.core.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.domain.model.CallScreenAwake
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.LockMethod
import com.evterio.comm.domain.model.NotificationPrivacy
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.PrivacyRevealMethod
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The settings store: one DataStore for the file in each process. */
private val Context.dataStore by preferencesDataStore("settings")

/**
 * Bound as the SettingsRepository and holding no state beyond the context, so every instance reads
 * and writes the same process-wide store.
 */
class DataStoreSettingsRepository
/**
 * Constructor injection with the application context keeps the extension-property store tied to a
 * context that outlives any single screen.
 */
@Inject
constructor(@ApplicationContext private val context: Context) : SettingsRepository {
    // Each collector receives a Settings built from the current preferences, then a new one after
    // each write. Booleans and the Int fall back to fixed defaults when missing. Enums are stored
    // by constant name and parsed with valueOf inside runCatching, so a missing key and an unknown
    // name give the same default: a stored lock method that is not a LockMethod constant reads as
    // Pin. onlineStatus is reported false whatever is stored, and a missing do-not-disturb key is
    // filled from CommsDoNotDisturb.isEnabled.
    override val settings: Flow<Settings> = context.dataStore.data.map { preferences ->
        Settings(
            blurSecretChats = preferences[PreferenceKeys.blur] ?: true,
            screenshotProtection = preferences[PreferenceKeys.secure] ?: true,
            autoLockMinutes = preferences[PreferenceKeys.lock] ?: 5,
            lockMethod = preferences[PreferenceKeys.lockMethod]?.let { stored ->
                runCatching { LockMethod.valueOf(stored) }.getOrDefault(LockMethod.Pin)
            } ?: LockMethod.Pin,
            scrambleKeypad = preferences[PreferenceKeys.scrambleKeypad] ?: true,
            panicHide = preferences[PreferenceKeys.panic] ?: true,
            panicActivationGesture = preferences[PreferenceKeys.activate]?.let { stored ->
                runCatching { PanicGesture.valueOf(stored) }.getOrDefault(PanicGesture.TwoFingerSwipeDown)
            } ?: PanicGesture.TwoFingerSwipeDown,
            panicDeactivationGesture = preferences[PreferenceKeys.deactivate]?.let { stored ->
                runCatching { PanicGesture.valueOf(stored) }.getOrDefault(PanicGesture.TwoFingerSwipeUp)
            } ?: PanicGesture.TwoFingerSwipeUp,
            // The gesture sets are built from the single-gesture keys
            panicActivationGestures = setOf(
                preferences[PreferenceKeys.activate]?.let { stored ->
                    runCatching { PanicGesture.valueOf(stored) }.getOrDefault(PanicGesture.TwoFingerSwipeDown)
                } ?: PanicGesture.TwoFingerSwipeDown
            ),
            panicDeactivationGestures = setOf(
                preferences[PreferenceKeys.deactivate]?.let { stored ->
                    runCatching { PanicGesture.valueOf(stored) }.getOrDefault(PanicGesture.TwoFingerSwipeUp)
                } ?: PanicGesture.TwoFingerSwipeUp
            ),
            privacyRevealMethod = preferences[PreferenceKeys.privacyRevealMethod]?.let { stored ->
                runCatching { PrivacyRevealMethod.valueOf(stored) }.getOrDefault(PrivacyRevealMethod.SecureGate)
            } ?: PrivacyRevealMethod.SecureGate,
            privacyRevealBiometric = preferences[PreferenceKeys.privacyRevealBiometric] ?: false,
            onlineStatus = false,
            readReceipts = preferences[PreferenceKeys.receipts] ?: true,
            typingIndicators = preferences[PreferenceKeys.typing] ?: true,
            defaultDisappearingTimer = preferences[PreferenceKeys.defaultTimer]?.let { stored ->
                runCatching { DestructTimer.valueOf(stored) }.getOrDefault(DestructTimer.Off)
            } ?: DestructTimer.Off,
            doNotDisturb = preferences[PreferenceKeys.doNotDisturb] ?: CommsDoNotDisturb.isEnabled(context),
            messageNotifications = preferences[PreferenceKeys.messageNotifications] ?: true,
            contactRequestNotifications = preferences[PreferenceKeys.contactRequestNotifications] ?: true,
            showNotificationSender = preferences[PreferenceKeys.showNotificationSender] ?: false,
            showMessagePreview = preferences[PreferenceKeys.showMessagePreview] ?: true,
            messageSound = preferences[PreferenceKeys.messageSound] ?: true,
            messageVibration = preferences[PreferenceKeys.messageVibration] ?: true,
            messageHighPriority = preferences[PreferenceKeys.messageHighPriority] ?: true,
            groupNotifications = preferences[PreferenceKeys.groupNotifications] ?: true,
            showGroupName = preferences[PreferenceKeys.showGroupName] ?: false,
            groupPreview = preferences[PreferenceKeys.groupPreview] ?: false,
            groupSound = preferences[PreferenceKeys.groupSound] ?: true,
            groupVibration = preferences[PreferenceKeys.groupVibration] ?: true,
            groupHighPriority = preferences[PreferenceKeys.groupHighPriority] ?: true,
            voiceCallNotifications = preferences[PreferenceKeys.voiceCallNotifications] ?: true,
            videoCallNotifications = preferences[PreferenceKeys.videoCallNotifications] ?: true,
            callRingtone = preferences[PreferenceKeys.callRingtone] ?: true,
            callVibration = preferences[PreferenceKeys.callVibration] ?: true,
            callFullScreen = preferences[PreferenceKeys.callFullScreen] ?: true,
            callScreenAwake = preferences[PreferenceKeys.callScreenAwake]?.let { stored ->
                runCatching { CallScreenAwake.valueOf(stored) }.getOrDefault(CallScreenAwake.Recommended)
            } ?: CallScreenAwake.Recommended,
            updateNotifications = preferences[PreferenceKeys.updateNotifications] ?: true,
            updateSound = preferences[PreferenceKeys.updateSound] ?: true,
            updateVibration = preferences[PreferenceKeys.updateVibration] ?: false,
            notificationPrivacy = preferences[PreferenceKeys.notificationPrivacy]?.let { stored ->
                runCatching { NotificationPrivacy.valueOf(stored) }.getOrDefault(NotificationPrivacy.Generic)
            } ?: NotificationPrivacy.Generic,
            appearance = preferences[PreferenceKeys.appearance]?.let { stored ->
                runCatching { AppAppearance.valueOf(stored) }.getOrDefault(AppAppearance.Dark)
            } ?: AppAppearance.Dark
        )
    }

    // Overwrites every key from the given object, so a caller changing one field must start from
    // the current Settings. Any field left at an older value replaces the newer stored one.
    override suspend fun update(settings: Settings) {
        // All keys are written in one edit transaction, so readers never see a mix of old and new
        // values. If the block throws, none of the new values are stored.
        context.dataStore.edit { preferences ->
            preferences[PreferenceKeys.blur] = settings.blurSecretChats
            preferences[PreferenceKeys.secure] = settings.screenshotProtection
            // Stored as a raw Int with no range check; the reader's default of 5 applies only when
            // the key is absent.
            preferences[PreferenceKeys.lock] = settings.autoLockMinutes
            // Enums are stored by name, so renaming a LockMethod constant makes existing stored
            // values read back as Pin.
            preferences[PreferenceKeys.lockMethod] = settings.lockMethod.name
            preferences[PreferenceKeys.scrambleKeypad] = settings.scrambleKeypad
            preferences[PreferenceKeys.panic] = settings.panicHide
            // The reader uses these single-gesture keys for both the single gesture fields and the
            // gesture sets, so these two writes decide what all four fields read back as.
            preferences[PreferenceKeys.activate] = settings.panicActivationGesture.name
            preferences[PreferenceKeys.deactivate] = settings.panicDeactivationGesture.name
            // Each set key is written as a one-element set mirroring the single gesture:
            // TwoFingerSwipeDown is stored both as that name and as a set holding only that name.
            preferences[PreferenceKeys.activateSet] = setOf(settings.panicActivationGesture.name)
            preferences[PreferenceKeys.deactivateSet] = setOf(settings.panicDeactivationGesture.name)
            preferences[PreferenceKeys.privacyRevealMethod] = settings.privacyRevealMethod.name
            preferences[PreferenceKeys.privacyRevealBiometric] = settings.privacyRevealBiometric
            // Written as false whatever settings.onlineStatus holds, in line with the reader,
            // which also reports false.
            preferences[PreferenceKeys.online] = false
            preferences[PreferenceKeys.receipts] = settings.readReceipts
            preferences[PreferenceKeys.typing] = settings.typingIndicators
            preferences[PreferenceKeys.defaultTimer] = settings.defaultDisappearingTimer.name
            // Once this key exists, the reader uses it instead of asking CommsDoNotDisturb for a
            // default.
            preferences[PreferenceKeys.doNotDisturb] = settings.doNotDisturb
            // Runs on every update with the current value, even when do-not-disturb did not
            // change. Because it sits inside the edit block, it runs before the new preferences
            // are committed.
            CommsDoNotDisturb.setEnabled(context, settings.doNotDisturb)
            preferences[PreferenceKeys.messageNotifications] = settings.messageNotifications
            preferences[PreferenceKeys.contactRequestNotifications] = settings.contactRequestNotifications
            preferences[PreferenceKeys.showNotificationSender] = settings.showNotificationSender
            preferences[PreferenceKeys.showMessagePreview] = settings.showMessagePreview
            preferences[PreferenceKeys.messageSound] = settings.messageSound
            preferences[PreferenceKeys.messageVibration] = settings.messageVibration
            preferences[PreferenceKeys.messageHighPriority] = settings.messageHighPriority
            preferences[PreferenceKeys.groupNotifications] = settings.groupNotifications
            preferences[PreferenceKeys.showGroupName] = settings.showGroupName
            preferences[PreferenceKeys.groupPreview] = settings.groupPreview
            preferences[PreferenceKeys.groupSound] = settings.groupSound
            preferences[PreferenceKeys.groupVibration] = settings.groupVibration
            preferences[PreferenceKeys.groupHighPriority] = settings.groupHighPriority
            preferences[PreferenceKeys.voiceCallNotifications] = settings.voiceCallNotifications
            preferences[PreferenceKeys.videoCallNotifications] = settings.videoCallNotifications
            preferences[PreferenceKeys.callRingtone] = settings.callRingtone
            preferences[PreferenceKeys.callVibration] = settings.callVibration
            preferences[PreferenceKeys.callFullScreen] = settings.callFullScreen
            // Stored under a calls_ key rather than the notifications_ prefix of its neighbours;
            // the reader uses the same key, so both sides must change together.
            preferences[PreferenceKeys.callScreenAwake] = settings.callScreenAwake.name
            preferences[PreferenceKeys.updateNotifications] = settings.updateNotifications
            preferences[PreferenceKeys.updateSound] = settings.updateSound
            preferences[PreferenceKeys.updateVibration] = settings.updateVibration
            // An unknown or missing stored name reads back as Generic.
            preferences[PreferenceKeys.notificationPrivacy] = settings.notificationPrivacy.name
            // An unknown or missing stored name reads back as Dark.
            preferences[PreferenceKeys.appearance] = settings.appearance.name
        }
    }

    // Single source of key names for reading and writing. The strings are what sits on disk, so
    // changing one leaves the old value stranded and the reader returns that setting's default.
    private object PreferenceKeys {
        val blur = booleanPreferencesKey("blur")
        /**
         * The field name and stored name differ: screenshot protection is persisted under
         * "screenshot".
         */
        val secure = booleanPreferencesKey("screenshot")
        /**
         * Holds the auto-lock delay in minutes as an Int; the reader defaults to 5 when it is
         * absent.
         */
        val lock = intPreferencesKey("lock")
        val lockMethod = stringPreferencesKey("app_lock_method")
        val scrambleKeypad = booleanPreferencesKey("app_lock_scramble_keypad")
        val panic = booleanPreferencesKey("panic")
        /**
         * Its value is a PanicGesture constant name; the reader defaults to TwoFingerSwipeDown.
         */
        val activate = stringPreferencesKey("panic_activation_gesture")
        /**
         * Its value is a PanicGesture constant name; the reader defaults to TwoFingerSwipeUp.
         */
        val deactivate = stringPreferencesKey("panic_deactivation_gesture")
        val activateSet = stringSetPreferencesKey("panic_activation_gestures")
        val deactivateSet = stringSetPreferencesKey("panic_deactivation_gestures")
        val privacyRevealMethod = stringPreferencesKey("privacy_reveal_method")
        val privacyRevealBiometric = booleanPreferencesKey("privacy_reveal_biometric")
        /**
         * Update writes false to this key on every call.
         */
        val online = booleanPreferencesKey("privacy_online_status")
        val receipts = booleanPreferencesKey("privacy_read_receipts")
        val typing = booleanPreferencesKey("privacy_typing_indicators")
        /**
         * Its value is a DestructTimer constant name; the reader defaults to Off.
         */
        val defaultTimer = stringPreferencesKey("privacy_default_disappearing_timer")
        /**
         * When this key is absent, the reader asks CommsDoNotDisturb rather than using a constant
         * default.
         */
        val doNotDisturb = booleanPreferencesKey("notifications_do_not_disturb")
        val messageNotifications = booleanPreferencesKey("notifications_messages")
        val contactRequestNotifications = booleanPreferencesKey("notifications_contact_requests")
        val showNotificationSender = booleanPreferencesKey("notifications_show_sender")
        val showMessagePreview = booleanPreferencesKey("notifications_message_preview")
        val messageSound = booleanPreferencesKey("notifications_message_sound")
        val messageVibration = booleanPreferencesKey("notifications_message_vibration")
        val messageHighPriority = booleanPreferencesKey("notifications_message_high_priority")
        val groupNotifications = booleanPreferencesKey("notifications_groups")
        val showGroupName = booleanPreferencesKey("notifications_group_name")
        val groupPreview = booleanPreferencesKey("notifications_group_preview")
        val groupSound = booleanPreferencesKey("notifications_group_sound")
        val groupVibration = booleanPreferencesKey("notifications_group_vibration")
        val groupHighPriority = booleanPreferencesKey("notifications_group_high_priority")
        val voiceCallNotifications = booleanPreferencesKey("notifications_voice_calls")
        val videoCallNotifications = booleanPreferencesKey("notifications_video_calls")
        val callRingtone = booleanPreferencesKey("notifications_call_ringtone")
        val callVibration = booleanPreferencesKey("notifications_call_vibration")
        val callFullScreen = booleanPreferencesKey("notifications_call_full_screen")
        val callScreenAwake = stringPreferencesKey("calls_keep_screen_awake")
        /**
         * Backs updateNotifications under a contact_updates name; reading and writing both use
         * this key.
         */
        val updateNotifications = booleanPreferencesKey("notifications_contact_updates")
        val updateSound = booleanPreferencesKey("notifications_update_sound")
        val updateVibration = booleanPreferencesKey("notifications_update_vibration")
        val notificationPrivacy = stringPreferencesKey("notifications_lock_screen_privacy")
        val appearance = stringPreferencesKey("appearance")
    }
}
