package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.AuthRemoteDataSource
import com.evterio.comm.domain.repository.CallRemoteDataSource
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.ProfileRemoteDataSource
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import dagger.Module
import dagger.Provides
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import javax.inject.Singleton
import kotlin.time.Duration.Companion.minutes

@Module
object SupabaseModule {

    /**
     * One client per graph, so every data source shares the same auth session and storage.
     */
    @Provides
    @Singleton
    fun supabaseClient(): SupabaseClient = createSupabaseClient(
        supabaseUrl = SupabaseClientCredentials.url.ifBlank {
            // Placeholder so the dependency graph can be built when credentials were
            // not supplied.
            "https://127.0.0.1"
        },
        supabaseKey = SupabaseClientCredentials.publishableKey.ifBlank {
            "backend-configuration-missing"
        },
    ) {
        install(Auth) {
            // Keep the auth session token fresh for long-running realtime/data calls.
            alwaysAutoRefresh = true
            // Persist the session across process restarts.
            autoLoadFromStorage = true
            autoSaveToStorage = true
            // These flags all act on the same stored session, so changing one changes how sessions
            // are restored and refreshed.
            enableLifecycleCallbacks = true
            // Custom scheme and host so auth redirects open the app.
            scheme = "anonincog"
            host = "auth-callback"
        }
        install(Postgrest)
        // The realtime connection manager and the reactions channel open their channels on this
        // client, so the plugin must be installed here.
        install(Realtime)
        // The resumable uploads of queued attachments go through this plugin's bucket API and its
        // transfer timeout.
        install(Storage) {
            // Allow long transfers for large encrypted media.
            transferTimeout = 10.minutes
        }
    }

    /**
     * These bindings have no scope, so whether instances are shared depends on each implementation
     * class.
     */
    @Provides
    fun authRemote(impl: SupabaseAuthRemoteDataSource): AuthRemoteDataSource = impl

    @Provides
    fun profileRemote(impl: SupabaseProfileRemoteDataSource): ProfileRemoteDataSource = impl

    @Provides
    fun deviceRemote(impl: SupabaseDeviceRemoteDataSource): DeviceRemoteDataSource = impl

    @Provides
    fun contactRemote(impl: SupabaseContactRemoteDataSource): ContactRemoteDataSource = impl

    @Provides
    fun conversationRemote(impl: SupabaseConversationRemoteDataSource): ConversationRemoteDataSource = impl

    @Provides
    fun pairingRemote(impl: SupabasePairingRemoteDataSource): PairingRemoteDataSource = impl

    @Provides
    fun messageRemote(impl: SupabaseMessageRemoteDataSource): MessageRemoteDataSource = impl

    @Provides
    fun receiptRemote(impl: SupabaseReceiptRemoteDataSource): ReceiptRemoteDataSource = impl

    @Provides
    fun realtimeManager(impl: SupabaseRealtimeConnectionManager): RealtimeConnectionManager = impl

    @Provides
    fun identityPairing(impl: SupabaseIdentityPairingDataSource): IdentityPairingRemoteDataSource = impl

    @Provides
    fun callRemote(impl: SupabaseCallDataSource): CallRemoteDataSource = impl
}
