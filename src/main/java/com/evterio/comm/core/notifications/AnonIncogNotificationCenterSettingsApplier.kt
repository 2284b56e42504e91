package com.evterio.comm.core.notifications

import com.evterio.comm.domain.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Applies each settings emission to the notification center: stores the settings,
 * syncs channels and reconciles message notifications. Failures are recorded in
 * diagnostics instead of being rethrown.
 */
internal class AnonIncogNotificationCenterSettingsApplier(
    private val settingsRepository: SettingsRepository,
    private val center: AnonIncogNotificationCenter,
) {
    suspend operator fun invoke() {
        // collectLatest cancels an unfinished apply when newer settings arrive, so only the latest
        // emission runs to completion.
        settingsRepository.settings.collectLatest { settings ->
            runCatching {
                // A failure skips the remaining steps for this emission, and the next emission
                // runs all three again.
                center.currentSettings = settings
                center.syncChannels(settings)
                center.reconcileMessageNotifications()
            }.onFailure { throwable ->
                center.diagnostics.recordException("notification_settings_apply", throwable)
            }
        }
    }
}
