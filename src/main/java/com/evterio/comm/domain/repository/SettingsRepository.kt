/*
 * Exposes settings as an observable Flow, with a suspending update that takes a whole Settings
 * value.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.Settings
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    val settings: Flow<Settings>
    suspend fun update(settings: Settings)
}
