package com.evterio.comm.app;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.work.ListenableWorker;

import com.google.common.collect.ImmutableMap;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.core.notifications.MessageAlertLedger;
import com.evterio.comm.core.pairing.PairingPayloadCodec;
import com.evterio.comm.core.push.ContactSosWakeWorker_AssistedFactory;
import com.evterio.comm.core.push.PushRegistrationWorker_AssistedFactory;
import com.evterio.comm.core.push.PushSyncWorker_AssistedFactory;
import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.security.RealMessageCryptoManager;
import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory;
import com.evterio.comm.data.local.dao.DeviceDao;
import com.evterio.comm.data.local.dao.EmergencyCheckInDao;
import com.evterio.comm.data.local.database.InRangeDatabase;
import com.evterio.comm.data.remote.IncomingReadCursorStore;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.data.remote.SupabaseAuthRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseCallDataSource;
import com.evterio.comm.data.remote.SupabaseConfigurationValidator;
import com.evterio.comm.data.remote.SupabaseConversationRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseDeviceRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseIdentityPairingDataSource;
import com.evterio.comm.data.remote.SupabaseMessageRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseModule_CallRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_IdentityPairingFactory;
import com.evterio.comm.data.remote.SupabaseModule_PairingRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_RealtimeManagerFactory;
import com.evterio.comm.data.remote.SupabasePairingRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager;
import com.evterio.comm.data.remote.SupabaseReceiptRemoteDataSource;
import com.evterio.comm.data.repository.AttachmentRepository;
import com.evterio.comm.data.repository.ProdAuthRepository;
import com.evterio.comm.data.repository.ProdChannelRepository;
import com.evterio.comm.data.repository.ProdDeviceRepository;
import com.evterio.comm.data.repository.ProdEmergencyRepository;
import com.evterio.comm.data.repository.ProdMessageRepository;
import com.evterio.comm.data.repository.ProdPeopleRepository;
import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository;
import com.evterio.comm.data.repository.SupabaseMessagingRepository;
import com.evterio.comm.data.repository.VisibilityAwareMessageRepository;
import com.evterio.comm.data.sync.AttachmentDownloadWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingMessageScheduler;
import com.evterio.comm.data.sync.DisappearingMessageWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_AssistedFactory;
import com.evterio.comm.data.sync.OutboxWorker_AssistedFactory;
import com.evterio.comm.domain.repository.CallRemoteDataSource;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.CryptoManager;
import com.evterio.comm.domain.repository.DeviceManagementRepository;
import com.evterio.comm.domain.repository.DeviceRepository;
import com.evterio.comm.domain.repository.EmergencyRepository;
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRepository;
import com.evterio.comm.domain.repository.PairingRemoteDataSource;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RealtimeConnectionManager;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;
import com.evterio.comm.feature.chat.ContactSosChatRepository;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import io.github.jan.supabase.SupabaseClient;

import java.util.Map;

public final class DaggerInRangeApplication_HiltComponents_SingletonC {

  private static final class SingletonCImpl extends InRangeApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Handed to every SwitchingProvider so that it can read this component's fields when it is
     * first asked for a value.
     */
    private final SingletonCImpl singletonCImpl = this;

    Provider<InRangeDatabase> databaseProvider;

    Provider<RealMessageCryptoManager> realMessageCryptoManagerProvider;

    Provider<CryptoManager> cryptoProvider;

    Provider<SupabaseClient> supabaseClientProvider;

    Provider<AttachmentRepository> attachmentRepositoryProvider;

    Provider<AttachmentDownloadWorker_AssistedFactory> attachmentDownloadWorker_AssistedFactoryProvider;

    Provider<SupabaseConfigurationValidator> supabaseConfigurationValidatorProvider;

    Provider<SafeDiagnostics> safeDiagnosticsProvider;

    Provider<SupabaseAuthManager> supabaseAuthManagerProvider;

    Provider<ContactSosChatRepository> contactSosChatRepositoryProvider;

    Provider<ContactSosWakeWorker_AssistedFactory> contactSosWakeWorker_AssistedFactoryProvider;

    Provider<ChatPreferencesStore> chatPreferencesStoreProvider;

    Provider<MessageAlertLedger> messageAlertLedgerProvider;

    Provider<SettingsRepository> settingsProvider;

    Provider<AnonIncogNotificationCenter> anonIncogNotificationCenterProvider;

    Provider<DisappearingMessageScheduler> disappearingMessageSchedulerProvider;

    Provider<DisappearingMessageWorker_AssistedFactory> disappearingMessageWorker_AssistedFactoryProvider;

    Provider<DeviceEncryptionManager> deviceEncryptionProvider;

    Provider<SupabaseDeviceRemoteDataSource> supabaseDeviceRemoteDataSourceProvider;

    Provider<SupabaseConversationRemoteDataSource> supabaseConversationRemoteDataSourceProvider;

    Provider<SupabaseReceiptRemoteDataSource> supabaseReceiptRemoteDataSourceProvider;

    Provider<IncomingReadCursorStore> incomingReadCursorStoreProvider;

    Provider<SupabaseMessageRemoteDataSource> supabaseMessageRemoteDataSourceProvider;

    Provider<DisappearingRemoteCleanupWorker_AssistedFactory> disappearingRemoteCleanupWorker_AssistedFactoryProvider;

    Provider<SupabaseAuthRemoteDataSource> supabaseAuthRemoteDataSourceProvider;

    /**
     * Unscoped accessor: each call passes the provider's value through the module's binding method
     * again, so caching depends only on how the underlying provider is wrapped.
     */
    PairingRemoteDataSource pairingRemoteDataSource() {
      return SupabaseModule_PairingRemoteFactory.pairingRemote(supabasePairingRemoteDataSourceProvider.get());
    }

    RealtimeConnectionManager realtimeConnectionManager() {
      return SupabaseModule_RealtimeManagerFactory.realtimeManager(supabaseRealtimeConnectionManagerProvider.get());
    }

    RemoteMessagingRepository remoteMessagingRepository() {
      return RealRepositoryModule_RemoteFactory.remote(supabaseMessagingRepositoryProvider.get());
    }

    // Maps each worker's class name to the provider of its assisted factory.
    Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOf() {
      // Keys must equal each worker's fully qualified class name, because HiltWorkerFactory
      // matches on that name and returns null for any name it cannot find. Renaming or moving a
      // worker class without changing its key here leaves that worker without a factory. The raw
      // casts bridge each concrete factory provider to the shared wildcard type, so the compiler
      // checks nothing here. A wrong provider under a key only fails when that worker runs.
      // Duplicate keys make build() throw. The expected size of 8 matches the eight entries and
      // only presizes the map.
      return ImmutableMap.<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>>builderWithExpectedSize(8)
          .put("com.evterio.comm.data.sync.AttachmentDownloadWorker",
          (javax.inject.Provider) attachmentDownloadWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.core.push.ContactSosWakeWorker",
          (javax.inject.Provider) contactSosWakeWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.data.sync.DisappearingMessageWorker",
          (javax.inject.Provider) disappearingMessageWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker",
          (javax.inject.Provider) disappearingRemoteCleanupWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.data.sync.OutboxWorker", (javax.inject.Provider) outboxWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.core.push.PushRegistrationWorker",
          (javax.inject.Provider) pushRegistrationWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.core.push.PushSyncWorker", (javax.inject.Provider) pushSyncWorker_AssistedFactoryProvider)
          .put("com.evterio.comm.core.update.UpdateCheckWorker", (javax.inject.Provider) updateCheckWorker_AssistedFactoryProvider)
          .build();
    }

    /**
     * Builds a fresh map on every call, but the map holds providers, so a worker's factory is only
     * created when WorkManager asks for that worker class.
     */
    HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOf());
    }

    /**
     * Not cached: every call builds a new store on the application context. Several stores may
     * therefore exist at once, each reading the same context.
     */
    SecurePasscodeStore securePasscodeStore() {
      return new SecurePasscodeStore(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * A new repository and passcode store come with each call, while the ProtectedChannelSession
     * comes from its provider. Session state therefore outlives any single auth repository.
     */
    ProdAuthRepository prodAuthRepository() {
      return new ProdAuthRepository(securePasscodeStore(), protectedChannelSessionProvider.get());
    }

    IdentityPairingRemoteDataSource identityPairingRemoteDataSource() {
      return SupabaseModule_IdentityPairingFactory.identityPairing(supabaseIdentityPairingDataSourceProvider.get());
    }

    /**
     * Builds a new people repository on every call. The pairing codec comes from its provider, and
     * each remote data source is obtained at this point.
     */
    ProdPeopleRepository prodPeopleRepository() {
      return new ProdPeopleRepository(contactDao(), channelDao(), pairingRequestDao(), pairingRemoteDataSource(),
          contactRemoteDataSource(), authRemoteDataSource(), pairingPayloadCodecProvider.get(),
          identityPairingRemoteDataSource());
    }

    PeopleRepository peopleRepository() {
      return RealRepositoryModule_PeopleFactory.people(prodPeopleRepository());
    }

    EmergencyCheckInDao emergencyCheckInDao() {
      return DependencyModule_EmergencyFactory.emergency(databaseProvider.get());
    }

    DeviceDao deviceDao() {
      return DependencyModule_DevicesFactory.devices(databaseProvider.get());
    }

    /**
     * Each call constructs a new ChannelRepository around the single cached database. Any state
     * that must be shared between callers has to live in the database or in a cached dependency,
     * not in the repository.
     */
    ProdChannelRepository prodChannelRepository() {
      return new ProdChannelRepository(channelDao(), channelMemberDao(), outboxMessageDao(),
          emergencyCheckInDao(), deviceDao(), contactDao(), conversationRemoteDataSource(),
          remoteMessagingRepository(), databaseProvider.get(),
          ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    ChannelRepository channelRepository() {
      return RealRepositoryModule_ChannelsFactory.channels(prodChannelRepository());
    }

    /**
     * Creates a new repository on every call. Its crypto, settings, preferences, sync and
     * scheduler arguments come from cached providers, so every copy shares those objects and the
     * same database.
     */
    ProdMessageRepository prodMessageRepository() {
      return new ProdMessageRepository(messageDao(), channelDao(), outboxMessageDao(), messageAttachmentDao(),
          databaseProvider.get(), cryptoProvider.get(), remoteMessagingRepository(), settingsProvider.get(),
          chatPreferencesStoreProvider.get(), multiDeviceChatSyncRepositoryProvider.get(),
          disappearingMessageSchedulerProvider.get(),
          ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Wraps a newly built ProdMessageRepository on each call, so the wrapper and the repository
     * inside it are never shared between callers.
     */
    VisibilityAwareMessageRepository visibilityAwareMessageRepository() {
      return new VisibilityAwareMessageRepository(prodMessageRepository());
    }

    /**
     * Consumers of MessageRepository receive the visibility-aware wrapper, never
     * ProdMessageRepository directly. Bypassing the wrapper means calling prodMessageRepository().
     */
    MessageRepository messageRepository() {
      return RealRepositoryModule_MessagesFactory.messages(visibilityAwareMessageRepository());
    }

    CallRemoteDataSource callRemoteDataSource() {
      return SupabaseModule_CallRemoteFactory.callRemote(supabaseCallDataSourceProvider.get());
    }

    DeviceManagementRepository deviceManagementRepository() {
      return RealRepositoryModule_DeviceManagementFactory.deviceManagement(supabaseDeviceManagementRepositoryProvider.get());
    }

    ProdDeviceRepository prodDeviceRepository() {
      return new ProdDeviceRepository(trustedDeviceDao());
    }

    DeviceRepository deviceRepository() {
      return RealRepositoryModule_DevicesFactory.devices(prodDeviceRepository());
    }

    ProdEmergencyRepository prodEmergencyRepository() {
      return new ProdEmergencyRepository(emergencyCheckInDao());
    }

    EmergencyRepository emergencyRepository() {
      return RealRepositoryModule_EmergencyFactory.emergency(prodEmergencyRepository());
    }

    Provider<SupabaseCallDataSource> supabaseCallDataSourceProvider;

    Provider<SupabaseRealtimeConnectionManager> supabaseRealtimeConnectionManagerProvider;

    Provider<SupabaseIdentityPairingDataSource> supabaseIdentityPairingDataSourceProvider;

    Provider<SupabasePairingRemoteDataSource> supabasePairingRemoteDataSourceProvider;

    Provider<PairingPayloadCodec> pairingPayloadCodecProvider;

    Provider<MultiDeviceChatSyncRepository> multiDeviceChatSyncRepositoryProvider;

    Provider<PushSyncWorker_AssistedFactory> pushSyncWorker_AssistedFactoryProvider;

    Provider<PushRegistrationWorker_AssistedFactory> pushRegistrationWorker_AssistedFactoryProvider;

    Provider<UpdateCheckWorker_AssistedFactory> updateCheckWorker_AssistedFactoryProvider;

    Provider<SupabaseMessagingRepository> supabaseMessagingRepositoryProvider;

    Provider<OutboxWorker_AssistedFactory> outboxWorker_AssistedFactoryProvider;

    Provider<SupabaseDeviceManagementRepository> supabaseDeviceManagementRepositoryProvider;

    Provider<ProtectedChannelSession> protectedChannelSessionProvider;

    /**
     * The provider fields are assigned here rather than in declarations, so any call that reaches
     * one of them before this runs finds null. The DoubleCheck and SingleCheck wrappers only build
     * their instance on the first get(), which means the assignment order below creates nothing by
     * itself.
     */
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // DoubleCheck holds one instance per component and locks on first creation, so the database
      // and the other DoubleCheck bindings are shared and built at most once even under concurrent
      // first access.
      this.databaseProvider = DoubleCheck.provider(new SwitchingProvider<InRangeDatabase>(singletonCImpl, 2));
      this.realMessageCryptoManagerProvider = DoubleCheck.provider(new SwitchingProvider<RealMessageCryptoManager>(singletonCImpl, 4));
      this.cryptoProvider = DoubleCheck.provider(new SwitchingProvider<CryptoManager>(singletonCImpl, 3));
      this.supabaseClientProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseClient>(singletonCImpl, 5));
      this.attachmentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AttachmentRepository>(singletonCImpl, 1));
      // SingleCheck caches too, but without a lock, so two threads asking at the same moment can
      // each build a worker factory. This is tolerable only while building one has no side
      // effects.
      this.attachmentDownloadWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<AttachmentDownloadWorker_AssistedFactory>(singletonCImpl, 0));
      this.supabaseConfigurationValidatorProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseConfigurationValidator>(singletonCImpl, 8));
      this.safeDiagnosticsProvider = DoubleCheck.provider(new SwitchingProvider<SafeDiagnostics>(singletonCImpl, 9));
      this.supabaseAuthManagerProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseAuthManager>(singletonCImpl, 7));
      this.contactSosChatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ContactSosChatRepository>(singletonCImpl, 10));
      this.contactSosWakeWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<ContactSosWakeWorker_AssistedFactory>(singletonCImpl, 6));
      this.chatPreferencesStoreProvider = DoubleCheck.provider(new SwitchingProvider<ChatPreferencesStore>(singletonCImpl, 13));
      this.messageAlertLedgerProvider = DoubleCheck.provider(new SwitchingProvider<MessageAlertLedger>(singletonCImpl, 14));
      this.settingsProvider = DoubleCheck.provider(new SwitchingProvider<SettingsRepository>(singletonCImpl, 15));
      this.anonIncogNotificationCenterProvider = DoubleCheck.provider(new SwitchingProvider<AnonIncogNotificationCenter>(singletonCImpl, 12));
      this.disappearingMessageSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<DisappearingMessageScheduler>(singletonCImpl, 16));
      this.disappearingMessageWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<DisappearingMessageWorker_AssistedFactory>(singletonCImpl, 11));
      this.deviceEncryptionProvider = DoubleCheck.provider(new SwitchingProvider<DeviceEncryptionManager>(singletonCImpl, 19));
      this.supabaseDeviceRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseDeviceRemoteDataSource>(singletonCImpl, 20));
      this.supabaseConversationRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseConversationRemoteDataSource>(singletonCImpl, 21));
      this.supabaseReceiptRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseReceiptRemoteDataSource>(singletonCImpl, 22));
      this.incomingReadCursorStoreProvider = DoubleCheck.provider(new SwitchingProvider<IncomingReadCursorStore>(singletonCImpl, 23));
      this.supabaseMessageRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseMessageRemoteDataSource>(singletonCImpl, 18));
      this.disappearingRemoteCleanupWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<DisappearingRemoteCleanupWorker_AssistedFactory>(singletonCImpl, 17));
      this.supabaseAuthRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseAuthRemoteDataSource>(singletonCImpl, 26));

    }
  }
}
