package com.evterio.comm.app

import com.evterio.comm.data.repository.ProdAuthRepository
import com.evterio.comm.data.repository.ProdChannelRepository
import com.evterio.comm.data.repository.ProdDeviceRepository
import com.evterio.comm.data.repository.ProdEmergencyRepository
import com.evterio.comm.data.repository.ProdPeopleRepository
import com.evterio.comm.data.repository.ProdSyncManager
import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository
import com.evterio.comm.data.repository.SupabaseMessagingRepository
import com.evterio.comm.data.repository.VisibilityAwareMessageRepository
import com.evterio.comm.domain.repository.AuthRepository
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.DeviceManagementRepository
import com.evterio.comm.domain.repository.DeviceRepository
import com.evterio.comm.domain.repository.EmergencyRepository
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.SyncManager

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

/**
 * Bindings for repository implementations.
 *
 * Client repositories bind to prod implementations.
 */
@Module
object RealRepositoryModule {

    /** Identity -- binds to production implementation. */
    @Provides
    @Singleton
    fun auth(impl: ProdAuthRepository): AuthRepository = impl

    /** Messaging -- visibility-aware repository. */
    @Provides
    fun messages(impl: VisibilityAwareMessageRepository): MessageRepository = impl

    /** Channels -- production repository. */
    @Provides
    fun channels(impl: ProdChannelRepository): ChannelRepository = impl

    /** Devices -- production repository. */
    @Provides
    fun devices(impl: ProdDeviceRepository): DeviceRepository = impl

    /** Emergency -- production repository. */
    @Provides
    fun emergency(impl: ProdEmergencyRepository): EmergencyRepository = impl

    /** Sync -- production implementation. */
    @Provides
    fun sync(impl: ProdSyncManager): SyncManager = impl

    // ── People ──────────────────────────────────────────────────────────

    /** People -- production repository. */
    @Provides
    fun people(impl: ProdPeopleRepository): PeopleRepository = impl

    // ── Remote messaging -- Supabase-backed repository
    @Provides
    fun remote(impl: SupabaseMessagingRepository): RemoteMessagingRepository = impl

    // ── Device Management ───────────────────────────────────────────────

    /** Device management -- Supabase-backed repository. */
    @Provides
    fun deviceManagement(impl: SupabaseDeviceManagementRepository): DeviceManagementRepository = impl

}
