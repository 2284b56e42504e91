package com.evterio.comm.app;
import android.content.Context;
import androidx.work.WorkerParameters;
import com.evterio.comm.calls.integration.CallsV2ForegroundBridge;
import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.calls.integration.CommsCallIdentityProvider;
import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.callwake.IncomingCallWakeCoordinator;
import com.evterio.comm.core.continuity.CommsDeliveryCapabilityRegistrar;
import com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.navigation.HomePagePreference;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.core.notifications.MessageAlertLedger;
import com.evterio.comm.core.pairing.PairingPayloadCodec;
import com.evterio.comm.core.presence.PresenceManager;
import com.evterio.comm.core.profile.ProfileAvatarResolver;
import com.evterio.comm.core.profile.ProfilePhotoStore;
import com.evterio.comm.core.push.CommsPushHealthProbe;
import com.evterio.comm.core.push.CommsPushTokenRegistrar;
import com.evterio.comm.core.push.ContactSosWakeWorker;
import com.evterio.comm.core.push.ContactSosWakeWorker_AssistedFactory;
import com.evterio.comm.core.push.PushReceiptAcknowledger;
import com.evterio.comm.core.push.PushRegistrationWorker;
import com.evterio.comm.core.push.PushRegistrationWorker_AssistedFactory;
import com.evterio.comm.core.push.PushRuntimeState;
import com.evterio.comm.core.push.PushSyncWorker;
import com.evterio.comm.core.push.PushSyncWorker_AssistedFactory;
import com.evterio.comm.core.push.PushWakeNotificationPoster;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.PrivacyGestureStore;
import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.security.RealMessageCryptoManager;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.core.update.UpdateCheckWorker;
import com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory;
import com.evterio.comm.data.local.database.InRangeDatabase;
import com.evterio.comm.data.remote.ChatTranslationClient;
import com.evterio.comm.data.remote.CommunityManagementRemote;
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote;
import com.evterio.comm.data.remote.GroupManagementRemote;
import com.evterio.comm.data.remote.HistoryLinkRemote;
import com.evterio.comm.data.remote.IncomingReadCursorStore;
import com.evterio.comm.data.remote.RecentMessageReconciler;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.data.remote.SupabaseAuthRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseCallDataSource;
import com.evterio.comm.data.remote.SupabaseConfigurationValidator;
import com.evterio.comm.data.remote.SupabaseContactRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseConversationRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseDeviceRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseIdentityPairingDataSource;
import com.evterio.comm.data.remote.SupabaseMessageRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseModule_SupabaseClientFactory;
import com.evterio.comm.data.remote.SupabasePairingRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseProfileRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager;
import com.evterio.comm.data.remote.SupabaseReceiptRemoteDataSource;
import com.evterio.comm.data.repository.AttachmentRepository;
import com.evterio.comm.data.repository.SupabaseBootstrapper;
import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository;
import com.evterio.comm.data.repository.SupabaseMessagingRepository;
import com.evterio.comm.data.sync.AttachmentDownloadWorker;
import com.evterio.comm.data.sync.AttachmentDownloadWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingMessageScheduler;
import com.evterio.comm.data.sync.DisappearingMessageWorker;
import com.evterio.comm.data.sync.DisappearingMessageWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_AssistedFactory;
import com.evterio.comm.data.sync.OutboxWorker;
import com.evterio.comm.data.sync.OutboxWorker_AssistedFactory;
import com.evterio.comm.domain.repository.CryptoManager;
import com.evterio.comm.domain.repository.SettingsRepository;
import com.evterio.comm.feature.call.feedback.CallFeedbackAudio;
import com.evterio.comm.feature.call.integration.CallsIntegrationAdapter;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;
import com.evterio.comm.feature.chat.ChatAiClient;
import com.evterio.comm.feature.chat.ContactSosChatRepository;
import com.evterio.comm.feature.chat.MessageReactionsRepository;
import com.evterio.comm.feature.chat.RoamTripInvitesRepository;
import com.evterio.comm.video.VideoSidecarRuntime;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

/**
 * Holds the application-wide component. Every binding it hands out is built from the application
 * context and other bindings of this same component.
 */
public final class DaggerInRangeApplication_HiltComponents_SingletonC {
  /**
   * The component implementation. It keeps one Provider field per shared binding, plus helper
   * methods such as messageDao() that build the remaining dependencies. SwitchingProvider reads
   * both at get() time.
   */
  private static final class SingletonCImpl extends InRangeApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * This self-reference is what SwitchingProvider holds. Every provider therefore resolves its
     * dependencies against this one instance, so all providers see the same set of fields.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * These fields are not final and have no initialiser, so they are assigned after construction.
     * get() dereferences them on every call, so any provider used before its field is set throws a
     * NullPointerException.
     */
    Provider<InRangeDatabase> databaseProvider;

    Provider<CryptoManager> cryptoProvider;

    Provider<RealMessageCryptoManager> realMessageCryptoManagerProvider;

    Provider<DeviceEncryptionManager> deviceEncryptionProvider;

    Provider<SupabaseAuthManager> supabaseAuthManagerProvider;

    Provider<SupabaseClient> supabaseClientProvider;

    Provider<RecentMessageReconciler> recentMessageReconcilerProvider;

    Provider<AnonIncogNotificationCenter> anonIncogNotificationCenterProvider;

    Provider<IncomingReadCursorStore> incomingReadCursorStoreProvider;

    Provider<LiveRuntimeManager> liveRuntimeManagerProvider;

    Provider<CommsPushTokenRegistrar> commsPushTokenRegistrarProvider;

    Provider<PairingPayloadCodec> pairingPayloadCodecProvider;

    Provider<PushReceiptAcknowledger> pushReceiptAcknowledgerProvider;

    Provider<PushRuntimeState> pushRuntimeStateProvider;

    Provider<PushWakeNotificationPoster> pushWakeNotificationPosterProvider;

    Provider<AppUpdateManager> appUpdateManagerProvider;

    Provider<SupabaseConfigurationValidator> supabaseConfigurationValidatorProvider;

    Provider<SupabaseMessagingRepository> supabaseMessagingRepositoryProvider;

    Provider<MultiDeviceChatSyncRepository> multiDeviceChatSyncRepositoryProvider;

    Provider<SafeDiagnostics> safeDiagnosticsProvider;

    Provider<CallHistoryRepository> callHistoryRepositoryProvider;

    Provider<CallFeedbackAudio> callFeedbackAudioProvider;

    Provider<CallsV2ForegroundBridge> callsV2ForegroundBridgeProvider;

    Provider<CallsIntegrationAdapter> callsIntegrationAdapterProvider;

    Provider<ChatPreferencesStore> chatPreferencesStoreProvider;

    Provider<ContactSosChatRepository> contactSosChatRepositoryProvider;

    Provider<MessageAlertLedger> messageAlertLedgerProvider;

    Provider<ExternalActivityGuard> externalActivityGuardProvider;

    Provider<DisappearingMessageScheduler> disappearingMessageSchedulerProvider;

    Provider<CallsV2Runtime> callsV2RuntimeProvider;

    Provider<CommsCallIdentityProvider> commsCallIdentityProvider;

    Provider<SettingsRepository> settingsProvider;

    Provider<AttachmentRepository> attachmentRepositoryProvider;

    Provider<GroupManagementRemote> groupManagementRemoteProvider;

    /**
     * One provider class serves every binding in the switch, and the integer id picks which one.
     * The id must match the generic type the caller expects. The cast is unchecked and erased, so
     * a wrong pairing does not fail here. It fails as a ClassCastException where the caller first
     * uses the result.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Chooses the case in get(). Valid ids run from 0 to 74, and any other value reaches the
       * AssertionError at the bottom.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Builds a new object on every call. Nothing here caches, so any sharing between callers
       * must come from whatever wraps this provider in its field. Dependencies are looked up
       * through the component's fields at call time, not when the provider is constructed.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Cases are independent and the order of the labels has no effect. Adding a binding means
        // adding a new id and pointing its field at a SwitchingProvider with that id. Reusing an
        // id would silently return the other type.
        switch (id) {
          case 0: // com.evterio.comm.data.sync.AttachmentDownloadWorker_AssistedFactory
          // Only the factory object is created here. The attachment repository is fetched inside
          // create(), once per worker that WorkManager builds, not once when the factory is built.
          return (T) new AttachmentDownloadWorker_AssistedFactory() {
            @Override
            public AttachmentDownloadWorker create(Context context, WorkerParameters params) {
              // The context and params come from WorkManager for this one run. Only the repository
              // comes from the component.
              return new AttachmentDownloadWorker(context, params, singletonCImpl.attachmentRepositoryProvider.get());
            }
          };

          case 1: // com.evterio.comm.data.repository.AttachmentRepository
          return (T) new AttachmentRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.databaseProvider.get(), singletonCImpl.messageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.cryptoProvider.get(), singletonCImpl.supabaseClientProvider.get());

          case 2: // com.evterio.comm.data.local.database.InRangeDatabase
          // The database depends on nothing but the application context. It sits at the bottom of
          // the graph, so it can be built before any network or crypto binding.
          return (T) DependencyModule_DatabaseFactory.database(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.evterio.comm.domain.repository.CryptoManager
          // Message crypto is exposed through the CryptoManager interface, but the object comes
          // from realMessageCryptoManagerProvider (case 4). Case 19 takes the same provider, so
          // CryptoManager and DeviceEncryptionManager share whatever that provider returns.
          return (T) DependencyModule_CryptoFactory.crypto(singletonCImpl.realMessageCryptoManagerProvider.get());

          case 4: // com.evterio.comm.core.security.RealMessageCryptoManager
          // Built from the application context and nothing else, so creating it does not pull in
          // the network client or the database.
          return (T) new RealMessageCryptoManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 5: // io.github.jan.supabase.SupabaseClient
          // The client factory takes no arguments. Its configuration therefore does not come from
          // the context or any other binding here, and every Supabase-backed binding below depends
          // on this provider.
          return (T) SupabaseModule_SupabaseClientFactory.supabaseClient();

          case 6: // com.evterio.comm.core.push.ContactSosWakeWorker_AssistedFactory
          // Each create() call pulls the auth manager and the SOS repository from their providers,
          // and takes the DAOs from the component's helper methods, at that moment.
          return (T) new ContactSosWakeWorker_AssistedFactory() {
            @Override
            public ContactSosWakeWorker create(Context context, WorkerParameters params) {
              return new ContactSosWakeWorker(context, params, singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityDao(), singletonCImpl.contactSosChatRepositoryProvider.get(), singletonCImpl.contactDao(), singletonCImpl.channelDao());
            }
          };

          case 7: // com.evterio.comm.data.remote.SupabaseAuthManager
          // Most remote bindings below take this auth manager as well as the client. Anything that
          // constructs it early, such as the notification center or the realtime manager, also
          // forces the client, the configuration validator and diagnostics to be built first.
          return (T) new SupabaseAuthManager(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseConfigurationValidatorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.safeDiagnosticsProvider.get());

          case 8: // com.evterio.comm.data.remote.SupabaseConfigurationValidator
          return (T) new SupabaseConfigurationValidator();

          case 9: // com.evterio.comm.core.diagnostics.SafeDiagnostics
          return (T) new SafeDiagnostics(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 10: // com.evterio.comm.feature.chat.ContactSosChatRepository
          return (T) new ContactSosChatRepository(singletonCImpl.supabaseClientProvider.get());

          case 11: // com.evterio.comm.data.sync.DisappearingMessageWorker_AssistedFactory
          // The worker pulls the notification center and the disappearing-message scheduler only
          // when WorkManager creates it. Constructing the factory therefore does not trigger their
          // setup.
          return (T) new DisappearingMessageWorker_AssistedFactory() {
            @Override
            public DisappearingMessageWorker create(Context context, WorkerParameters params) {
              return new DisappearingMessageWorker(context, params, singletonCImpl.messageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.channelDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.disappearingMessageSchedulerProvider.get());
            }
          };

          case 12: // com.evterio.comm.core.notifications.AnonIncogNotificationCenter
          // This binding has eleven dependencies, including crypto, auth, settings and the alert
          // ledger. Several workers and the realtime manager take it, so the first of them to run
          // pays for building all eleven.
          return (T) new AnonIncogNotificationCenter(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.channelDao(), singletonCImpl.contactDao(), singletonCImpl.messageDao(), singletonCImpl.cryptoProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityDao(), singletonCImpl.messageAlertLedgerProvider.get(), singletonCImpl.settingsProvider.get());

          case 13: // com.evterio.comm.core.settings.ChatPreferencesStore
          return (T) new ChatPreferencesStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // com.evterio.comm.core.notifications.MessageAlertLedger
          return (T) new MessageAlertLedger(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.evterio.comm.domain.repository.SettingsRepository
          // SettingsRepository is exposed through the interface, backed by the helper
          // dataStoreSettingsRepository().
          return (T) DependencyModule_SettingsFactory.settings(singletonCImpl.dataStoreSettingsRepository());

          case 16: // com.evterio.comm.data.sync.DisappearingMessageScheduler
          return (T) new DisappearingMessageScheduler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.messageDao());

          case 17: // com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_AssistedFactory
          return (T) new DisappearingRemoteCleanupWorker_AssistedFactory() {
            @Override
            public DisappearingRemoteCleanupWorker create(Context context, WorkerParameters params) {
              // Cleanup reaches the remote store through the message remote data source helper. It
              // does not hold the Supabase client directly.
              return new DisappearingRemoteCleanupWorker(context, params, singletonCImpl.messageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.messageRemoteDataSource());
            }
          };

          case 18: // com.evterio.comm.data.remote.SupabaseMessageRemoteDataSource
          // The remote message source depends on the device, conversation and receipt remote
          // sources, on both crypto bindings, on the scheduler and on the read-cursor store. A
          // change to any of their constructors can change what this needs.
          return (T) new SupabaseMessageRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.messageDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.channelDao(), singletonCImpl.channelMemberDao(), singletonCImpl.contactDao(), singletonCImpl.deviceRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.cryptoProvider.get(), singletonCImpl.deviceEncryptionProvider.get(), singletonCImpl.receiptRemoteDataSource(), singletonCImpl.messageAttachmentDao(), singletonCImpl.disappearingMessageSchedulerProvider.get(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.incomingReadCursorStoreProvider.get());

          case 19: // com.evterio.comm.core.security.DeviceEncryptionManager
          // This shares realMessageCryptoManagerProvider with case 3, as noted there.
          return (T) DependencyModule_DeviceEncryptionFactory.deviceEncryption(singletonCImpl.realMessageCryptoManagerProvider.get());

          case 20: // com.evterio.comm.data.remote.SupabaseDeviceRemoteDataSource
          return (T) new SupabaseDeviceRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.trustedDeviceDao());

          case 21: // com.evterio.comm.data.remote.SupabaseConversationRemoteDataSource
          return (T) new SupabaseConversationRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.channelDao(), singletonCImpl.channelMemberDao(), singletonCImpl.contactDao(), singletonCImpl.messageDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.databaseProvider.get());

          case 22: // com.evterio.comm.data.remote.SupabaseReceiptRemoteDataSource
          return (T) new SupabaseReceiptRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.messageDao());

          case 23: // com.evterio.comm.data.remote.IncomingReadCursorStore
          return (T) new IncomingReadCursorStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 24: // com.evterio.comm.data.sync.OutboxWorker_AssistedFactory
          return (T) new OutboxWorker_AssistedFactory() {
            @Override
            public OutboxWorker create(Context context, WorkerParameters params) {
              // The outbox worker sees only the messaging repository as returned by
              // remoteMessagingRepository(). It does not get the concrete Supabase repository from
              // case 25 directly.
              return new OutboxWorker(context, params, singletonCImpl.remoteMessagingRepository());
            }
          };

          case 25: // com.evterio.comm.data.repository.SupabaseMessagingRepository
          // The realtime connection manager comes from the realtimeConnectionManager() helper, not
          // from a Provider field. Case 43 reaches the same helper.
          return (T) new SupabaseMessagingRepository(singletonCImpl.supabaseConfigurationValidatorProvider.get(), singletonCImpl.authRemoteDataSource(), singletonCImpl.profileRemoteDataSource(), singletonCImpl.deviceRemoteDataSource(), singletonCImpl.contactRemoteDataSource(), singletonCImpl.pairingRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.receiptRemoteDataSource(), singletonCImpl.realtimeConnectionManager(), singletonCImpl.localIdentityManager(), singletonCImpl.commsPushTokenRegistrarProvider.get(), singletonCImpl.contactDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.channelDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.channelMemberDao(), singletonCImpl.databaseProvider.get(), singletonCImpl.supabaseClientProvider.get());

          case 26: // com.evterio.comm.data.remote.SupabaseAuthRemoteDataSource
          return (T) new SupabaseAuthRemoteDataSource(singletonCImpl.supabaseAuthManagerProvider.get());

          case 27: // com.evterio.comm.data.remote.SupabaseProfileRemoteDataSource
          return (T) new SupabaseProfileRemoteDataSource(singletonCImpl.supabaseClientProvider.get());

          case 28: // com.evterio.comm.data.remote.SupabaseContactRemoteDataSource
          return (T) new SupabaseContactRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.contactDao(), singletonCImpl.channelDao(), singletonCImpl.trustedDeviceDao(), singletonCImpl.databaseProvider.get());

          case 29: // com.evterio.comm.data.remote.SupabasePairingRemoteDataSource
          return (T) new SupabasePairingRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.pairingRequestDao(), singletonCImpl.contactDao(), singletonCImpl.channelDao(), singletonCImpl.channelMemberDao(), singletonCImpl.pairingPayloadCodecProvider.get());

          case 30: // com.evterio.comm.core.pairing.PairingPayloadCodec
          return (T) new PairingPayloadCodec();

          case 31: // com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
          // The realtime manager takes the live runtime manager (case 33) and the notification
          // center (case 12). Building it therefore also builds both of those and everything they
          // need.
          return (T) new SupabaseRealtimeConnectionManager(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.recentMessageReconcilerProvider.get(), singletonCImpl.pairingRemoteDataSource(), singletonCImpl.contactRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.deviceRemoteDataSource(), singletonCImpl.supabaseConfigurationValidatorProvider.get(), singletonCImpl.messageDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.liveRuntimeManagerProvider.get());

          case 32: // com.evterio.comm.data.remote.RecentMessageReconciler
          return (T) new RecentMessageReconciler(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.messageRemoteDataSource());

          case 33: // com.evterio.comm.core.runtime.LiveRuntimeManager
          return (T) new LiveRuntimeManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 34: // com.evterio.comm.core.push.CommsPushTokenRegistrar
          return (T) new CommsPushTokenRegistrar(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.pushRuntimeStateProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 35: // com.evterio.comm.core.push.PushRuntimeState
          return (T) new PushRuntimeState(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 36: // com.evterio.comm.core.push.PushRegistrationWorker_AssistedFactory
          return (T) new PushRegistrationWorker_AssistedFactory() {
            @Override
            public PushRegistrationWorker create(Context context, WorkerParameters params) {
              return new PushRegistrationWorker(context, params, singletonCImpl.commsPushTokenRegistrarProvider.get());
            }
          };

          case 37: // com.evterio.comm.core.push.PushSyncWorker_AssistedFactory
          return (T) new PushSyncWorker_AssistedFactory() {
            @Override
            public PushSyncWorker create(Context context, WorkerParameters params) {
              // This worker takes the most dependencies of any worker here. They are all resolved
              // per run at create() time, so a binding that fails to build makes every sync run
              // fail at creation.
              return new PushSyncWorker(context, params, singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.contactRemoteDataSource(), singletonCImpl.pairingRemoteDataSource(), singletonCImpl.messageDao(), singletonCImpl.channelDao(), singletonCImpl.contactDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.pushReceiptAcknowledgerProvider.get(), singletonCImpl.pushWakeNotificationPosterProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.pushRuntimeStateProvider.get());
            }
          };

          case 38: // com.evterio.comm.core.push.PushReceiptAcknowledger
          return (T) new PushReceiptAcknowledger(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.safeDiagnosticsProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 39: // com.evterio.comm.core.push.PushWakeNotificationPoster
          return (T) new PushWakeNotificationPoster(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.settingsProvider.get(), singletonCImpl.channelDao(), singletonCImpl.messageDao(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityDao(), singletonCImpl.messageAlertLedgerProvider.get());

          case 40: // com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory
          return (T) new UpdateCheckWorker_AssistedFactory() {
            @Override
            public UpdateCheckWorker create(Context context, WorkerParameters params) {
              // An update check needs the notification center as well as the update manager, so
              // each run also brings up everything the notification center depends on.
              return new UpdateCheckWorker(context, params, singletonCImpl.appUpdateManagerProvider.get(), singletonCImpl.anonIncogNotificationCenterProvider.get());
            }
          };

          case 41: // com.evterio.comm.core.update.AppUpdateManager
          return (T) new AppUpdateManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 42: // com.evterio.comm.core.security.ExternalActivityGuard
          return (T) new ExternalActivityGuard();

          case 43: // com.evterio.comm.data.repository.SupabaseBootstrapper
          // Bootstrapping ties together the messaging repository, push registration, realtime
          // connection and multi-device sync. Building it builds all four.
          return (T) new SupabaseBootstrapper(singletonCImpl.supabaseMessagingRepositoryProvider.get(), singletonCImpl.commsPushTokenRegistrarProvider.get(), singletonCImpl.realtimeConnectionManager(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get());

          case 44: // com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
          return (T) new MultiDeviceChatSyncRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.channelDao(), singletonCImpl.messageDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.incomingReadCursorStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 45: // com.evterio.comm.core.push.CommsPushHealthProbe
          return (T) new CommsPushHealthProbe(singletonCImpl.pushRuntimeStateProvider.get());

          case 46: // com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader
          return (T) new RuntimeDiagnosticUploader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 47:
          // This binding comes from prodAuthRepository() passed through
          // RealRepositoryModule_AuthFactory. Unlike the other cases, its label carries no type
          // name.
          return (T) RealRepositoryModule_AuthFactory.auth(singletonCImpl.prodAuthRepository());

          case 48: // com.evterio.comm.core.security.ProtectedChannelSession
          // No-argument constructor, so each get() here gives an object with no dependencies from
          // the graph.
          return (T) new ProtectedChannelSession();

          case 49: // com.evterio.comm.core.presence.PresenceManager
          return (T) new PresenceManager(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 50: // com.evterio.comm.calls.integration.CallsV2Runtime
          // Calls runtime depends on the call identity provider (case 51), which needs both the
          // auth manager and localIdentityManager().
          return (T) new CallsV2Runtime(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.commsCallIdentityProvider.get());

          case 51: // com.evterio.comm.calls.integration.CommsCallIdentityProvider
          return (T) new CommsCallIdentityProvider(singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager());

          case 52: // com.evterio.comm.data.remote.SupabaseIdentityPairingDataSource
          return (T) new SupabaseIdentityPairingDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 53: // com.evterio.comm.video.VideoSidecarRuntime
          // The video runtime takes the calls runtime directly, so building it also builds
          // CallsV2Runtime.
          return (T) new VideoSidecarRuntime(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.commsCallIdentityProvider.get(), singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 54: // com.evterio.comm.core.callhistory.CallHistoryRepository
          return (T) new CallHistoryRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 55: // com.evterio.comm.feature.call.integration.CallsOnDemandSupport
          // The bridge, adapter and feedback audio are passed as Lazy handles. Each one takes
          // callsV2RuntimeProvider, so this keeps CallsOnDemandSupport from building the calls
          // runtime at construction time. Each Lazy builds its target on its first get() and
          // returns that same instance afterwards. Diagnostics, by contrast, is fetched right
          // away.
          return (T) new CallsOnDemandSupport(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy(singletonCImpl.callsV2ForegroundBridgeProvider), DoubleCheck.lazy(singletonCImpl.callsIntegrationAdapterProvider), DoubleCheck.lazy(singletonCImpl.callFeedbackAudioProvider), singletonCImpl.safeDiagnosticsProvider.get());

          case 56: // com.evterio.comm.calls.integration.CallsV2ForegroundBridge
          // Reached through case 55's Lazy handle. Constructing this bridge is what first forces
          // the calls runtime when it arrives through that path.
          return (T) new CallsV2ForegroundBridge(singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 57: // com.evterio.comm.feature.call.integration.CallsIntegrationAdapter
          return (T) new CallsIntegrationAdapter(singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 58: // com.evterio.comm.feature.call.feedback.CallFeedbackAudio
          return (T) new CallFeedbackAudio(singletonCImpl.callsV2RuntimeProvider.get());

          case 59: // com.evterio.comm.feature.chat.ChatAiClient
          return (T) new ChatAiClient(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 60: // com.evterio.comm.data.remote.ChatTranslationClient
          return (T) new ChatTranslationClient(singletonCImpl.supabaseClientProvider.get());

          case 61: // com.evterio.comm.core.security.PrivacyGestureStore
          return (T) new PrivacyGestureStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cryptoProvider.get());

          case 62: // com.evterio.comm.data.remote.SupabaseCallDataSource
          return (T) new SupabaseCallDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 63: // com.evterio.comm.feature.chat.MessageReactionsRepository
          // Reactions go through the group management remote (case 64) rather than only the
          // client, so they depend on the auth manager through that binding.
          return (T) new MessageReactionsRepository(singletonCImpl.groupManagementRemoteProvider.get(), singletonCImpl.supabaseClientProvider.get());

          case 64: // com.evterio.comm.data.remote.GroupManagementRemote
          return (T) new GroupManagementRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 65: // com.evterio.comm.feature.chat.RoamTripInvitesRepository
          return (T) new RoamTripInvitesRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 66: // com.evterio.comm.data.remote.CommunityManagementRemote
          return (T) new CommunityManagementRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 67: // com.evterio.comm.data.remote.GroupCommunityAvatarRemote
          return (T) new GroupCommunityAvatarRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 68: // com.evterio.comm.data.repository.SupabaseDeviceManagementRepository
          return (T) new SupabaseDeviceManagementRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.trustedDeviceDao());

          case 69: // com.evterio.comm.data.remote.HistoryLinkRemote
          // History links take the device encryption binding, so they share the crypto object
          // behind case 19.
          return (T) new HistoryLinkRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.deviceEncryptionProvider.get());

          case 70: // com.evterio.comm.core.profile.ProfilePhotoStore
          return (T) new ProfilePhotoStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 71: // com.evterio.comm.core.profile.ProfileAvatarResolver
          return (T) new ProfileAvatarResolver(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get());

          case 72: // com.evterio.comm.core.navigation.HomePagePreference
          return (T) new HomePagePreference(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.localIdentityManager());

          case 73: // com.evterio.comm.core.continuity.CommsDeliveryCapabilityRegistrar
          return (T) new CommsDeliveryCapabilityRegistrar(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.safeDiagnosticsProvider.get());

          case 74: // com.evterio.comm.core.callwake.IncomingCallWakeCoordinator
          return (T) new IncomingCallWakeCoordinator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.safeDiagnosticsProvider.get());

          // This is reached only when the provider was created with an id that has no case here.
          // The id is put into the error so the bad value can be seen.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
