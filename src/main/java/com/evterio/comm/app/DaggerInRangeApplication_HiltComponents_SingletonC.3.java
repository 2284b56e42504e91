package com.evterio.comm.app;
import android.view.View;
import androidx.lifecycle.SavedStateHandle;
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
import com.evterio.comm.core.push.ContactSosWakeWorker_AssistedFactory;
import com.evterio.comm.core.push.PushReceiptAcknowledger;
import com.evterio.comm.core.push.PushRegistrationWorker_AssistedFactory;
import com.evterio.comm.core.push.PushRuntimeState;
import com.evterio.comm.core.push.PushSyncWorker_AssistedFactory;
import com.evterio.comm.core.push.PushWakeNotificationPoster;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.core.security.AndroidKeystoreManager;
import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.security.PrivacyGestureStore;
import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.security.RealMessageCryptoManager;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.core.settings.DataStoreSettingsRepository;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ChannelMemberDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.LocalIdentityDao;
import com.evterio.comm.data.local.dao.MessageAttachmentDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.data.local.dao.TrustedDeviceDao;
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
import com.evterio.comm.data.remote.SupabaseModule_AuthRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ContactRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ConversationRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_DeviceRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_MessageRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ProfileRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ReceiptRemoteFactory;
import com.evterio.comm.data.remote.SupabasePairingRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseProfileRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager;
import com.evterio.comm.data.remote.SupabaseReceiptRemoteDataSource;
import com.evterio.comm.data.repository.AttachmentRepository;
import com.evterio.comm.data.repository.SupabaseBootstrapper;
import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository;
import com.evterio.comm.data.repository.SupabaseMessagingRepository;
import com.evterio.comm.data.sync.AttachmentDownloadWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingMessageScheduler;
import com.evterio.comm.data.sync.DisappearingMessageWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_AssistedFactory;
import com.evterio.comm.data.sync.OutboxWorker_AssistedFactory;
import com.evterio.comm.domain.repository.AuthRemoteDataSource;
import com.evterio.comm.domain.repository.AuthRepository;
import com.evterio.comm.domain.repository.ContactRemoteDataSource;
import com.evterio.comm.domain.repository.ConversationRemoteDataSource;
import com.evterio.comm.domain.repository.CryptoManager;
import com.evterio.comm.domain.repository.DeviceRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;
import com.evterio.comm.domain.repository.ProfileRemoteDataSource;
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource;
import com.evterio.comm.domain.repository.SettingsRepository;
import com.evterio.comm.feature.call.feedback.CallFeedbackAudio;
import com.evterio.comm.feature.call.integration.CallsIntegrationAdapter;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;
import com.evterio.comm.feature.chat.ChatAiClient;
import com.evterio.comm.feature.chat.ContactSosChatRepository;
import com.evterio.comm.feature.chat.MessageReactionsRepository;
import com.evterio.comm.feature.chat.RoamTripInvitesRepository;
import com.evterio.comm.video.VideoSidecarRuntime;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

/**
 * Entry point that wires the application's singleton, activity-retained, activity, ViewModel and
 * view components. Each child holds references to its parents, not copies of their bindings.
 */
public final class DaggerInRangeApplication_HiltComponents_SingletonC {
  /**
   * Collects the per-ViewModel inputs. The singleton and activity-retained parents are fixed at
   * construction, and the handle and lifecycle are set per ViewModel before build.
   */
  private static final class ViewModelCBuilder implements InRangeApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Stays null until its setter is called; build checks for that.
     */
    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    /**
     * The parents are passed in rather than looked up, so one builder always produces ViewModel
     * components under the same parents.
     */
    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // A null handle is rejected at once with checkNotNull, so a null never reaches the build
      // step.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // Same null rule as the handle: checkNotNull rejects a null lifecycle before it is stored.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * Both setters must have been called before build. checkBuilderRequirement throws if either
     * field is still null, so a missing call fails here rather than later inside a ViewModel.
     */
    @Override
    public InRangeApplication_HiltComponents.ViewModelC build() {
      // The check order only decides which missing value is reported first; the component is built
      // only when both are present.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * View-level component. It keeps the singleton, activity-retained and activity parents so
   * bindings not defined at view level resolve through them.
   */
  private static final class ViewCImpl extends InRangeApplication_HiltComponents.ViewC {
    /**
     * Self-reference matching the pattern of the other components, for bindings that must pass
     * this component on.
     */
    private final ViewCImpl viewCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    ViewCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  /**
   * Builder for the view-level component. The three parent components are fixed at construction
   * and only the view is supplied per build.
   */
  private static final class ViewCBuilder implements InRangeApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // Null is rejected here with checkNotNull, so an unset view can only be caught by build.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public InRangeApplication_HiltComponents.ViewC build() {
      // Throws if view was never set, so a view component is never created without a view.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Root component for the application lifetime. It owns the application context module and the
   * singleton providers that every child component reaches through its singletonCImpl reference.
   */
  private static final class SingletonCImpl extends InRangeApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self-reference handed to child builders and components, so every child resolves singleton
     * bindings through this one instance.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * These fields are package-private and not final because they are assigned after construction,
     * by the initialize steps rather than in field initializers.
     */
    Provider<InRangeDatabase> databaseProvider;

    Provider<DeviceEncryptionManager> deviceEncryptionProvider;

    Provider<SupabaseClient> supabaseClientProvider;

    Provider<MultiDeviceChatSyncRepository> multiDeviceChatSyncRepositoryProvider;

    Provider<SafeDiagnostics> safeDiagnosticsProvider;

    Provider<SupabaseConfigurationValidator> supabaseConfigurationValidatorProvider;

    Provider<LiveRuntimeManager> liveRuntimeManagerProvider;

    Provider<SupabaseMessagingRepository> supabaseMessagingRepositoryProvider;

    Provider<SupabaseCallDataSource> supabaseCallDataSourceProvider;

    Provider<SupabaseAuthManager> supabaseAuthManagerProvider;

    Provider<SupabaseAuthRemoteDataSource> supabaseAuthRemoteDataSourceProvider;

    Provider<SupabaseConversationRemoteDataSource> supabaseConversationRemoteDataSourceProvider;

    Provider<SupabasePairingRemoteDataSource> supabasePairingRemoteDataSourceProvider;

    Provider<SupabaseIdentityPairingDataSource> supabaseIdentityPairingDataSourceProvider;

    Provider<SupabaseDeviceRemoteDataSource> supabaseDeviceRemoteDataSourceProvider;

    Provider<SupabaseDeviceManagementRepository> supabaseDeviceManagementRepositoryProvider;

    Provider<SupabaseContactRemoteDataSource> supabaseContactRemoteDataSourceProvider;

    Provider<SupabaseProfileRemoteDataSource> supabaseProfileRemoteDataSourceProvider;

    Provider<SupabaseReceiptRemoteDataSource> supabaseReceiptRemoteDataSourceProvider;

    Provider<SupabaseMessageRemoteDataSource> supabaseMessageRemoteDataSourceProvider;

    Provider<SupabaseBootstrapper> supabaseBootstrapperProvider;

    Provider<CryptoManager> cryptoProvider;

    Provider<RealMessageCryptoManager> realMessageCryptoManagerProvider;

    Provider<DisappearingMessageWorker_AssistedFactory> disappearingMessageWorker_AssistedFactoryProvider;

    Provider<DisappearingMessageScheduler> disappearingMessageSchedulerProvider;

    Provider<PushSyncWorker_AssistedFactory> pushSyncWorker_AssistedFactoryProvider;

    Provider<PushRegistrationWorker_AssistedFactory> pushRegistrationWorker_AssistedFactoryProvider;

    Provider<PresenceManager> presenceManagerProvider;

    Provider<DisappearingRemoteCleanupWorker_AssistedFactory> disappearingRemoteCleanupWorker_AssistedFactoryProvider;

    Provider<CommsPushTokenRegistrar> commsPushTokenRegistrarProvider;

    Provider<SupabaseRealtimeConnectionManager> supabaseRealtimeConnectionManagerProvider;

    Provider<RecentMessageReconciler> recentMessageReconcilerProvider;

    Provider<AttachmentDownloadWorker_AssistedFactory> attachmentDownloadWorker_AssistedFactoryProvider;

    Provider<AttachmentRepository> attachmentRepositoryProvider;

    Provider<SettingsRepository> settingsProvider;

    Provider<PushRuntimeState> pushRuntimeStateProvider;

    Provider<PushWakeNotificationPoster> pushWakeNotificationPosterProvider;

    Provider<PushReceiptAcknowledger> pushReceiptAcknowledgerProvider;

    Provider<ContactSosWakeWorker_AssistedFactory> contactSosWakeWorker_AssistedFactoryProvider;

    Provider<AuthRepository> authProvider;

    Provider<HomePagePreference> homePagePreferenceProvider;

    Provider<ChatAiClient> chatAiClientProvider;

    Provider<OutboxWorker_AssistedFactory> outboxWorker_AssistedFactoryProvider;

    Provider<PrivacyGestureStore> privacyGestureStoreProvider;

    Provider<MessageAlertLedger> messageAlertLedgerProvider;

    Provider<ChatTranslationClient> chatTranslationClientProvider;

    Provider<ChatPreferencesStore> chatPreferencesStoreProvider;

    Provider<IncomingReadCursorStore> incomingReadCursorStoreProvider;

    Provider<ProfilePhotoStore> profilePhotoStoreProvider;

    Provider<ProfileAvatarResolver> profileAvatarResolverProvider;

    Provider<GroupCommunityAvatarRemote> groupCommunityAvatarRemoteProvider;

    Provider<CommunityManagementRemote> communityManagementRemoteProvider;

    Provider<ContactSosChatRepository> contactSosChatRepositoryProvider;

    Provider<RoamTripInvitesRepository> roamTripInvitesRepositoryProvider;

    Provider<MessageReactionsRepository> messageReactionsRepositoryProvider;

    Provider<GroupManagementRemote> groupManagementRemoteProvider;

    Provider<HistoryLinkRemote> historyLinkRemoteProvider;

    Provider<ExternalActivityGuard> externalActivityGuardProvider;

    Provider<AppUpdateManager> appUpdateManagerProvider;

    Provider<UpdateCheckWorker_AssistedFactory> updateCheckWorker_AssistedFactoryProvider;

    Provider<RuntimeDiagnosticUploader> runtimeDiagnosticUploaderProvider;

    Provider<VideoSidecarRuntime> videoSidecarRuntimeProvider;

    Provider<CommsDeliveryCapabilityRegistrar> commsDeliveryCapabilityRegistrarProvider;

    Provider<CallFeedbackAudio> callFeedbackAudioProvider;

    Provider<PairingPayloadCodec> pairingPayloadCodecProvider;

    Provider<CommsCallIdentityProvider> commsCallIdentityProvider;

    Provider<ProtectedChannelSession> protectedChannelSessionProvider;

    Provider<CallsV2Runtime> callsV2RuntimeProvider;

    Provider<CallsV2ForegroundBridge> callsV2ForegroundBridgeProvider;

    Provider<CallsOnDemandSupport> callsOnDemandSupportProvider;

    Provider<CallsIntegrationAdapter> callsIntegrationAdapterProvider;

    Provider<CallHistoryRepository> callHistoryRepositoryProvider;

    Provider<AnonIncogNotificationCenter> anonIncogNotificationCenterProvider;

    Provider<IncomingCallWakeCoordinator> incomingCallWakeCoordinatorProvider;

    Provider<CommsPushHealthProbe> commsPushHealthProbeProvider;

    /**
     * The three initialize steps run in this order and assign the provider fields. A field read
     * before the step that assigns it is still null, so a provider must be set up in the same step
     * as, or an earlier step than, any provider that reads it.
     */
    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * Holds no DAO instance of its own and fetches the database from the provider on every call.
     * Whether two callers see the same database object depends on how databaseProvider is scoped,
     * not on this method.
     */
    MessageDao messageDao() {
      return DependencyModule_MessagesFactory.messages(databaseProvider.get());
    }

    MessageAttachmentDao messageAttachmentDao() {
      return DependencyModule_AttachmentsFactory.attachments(databaseProvider.get());
    }

    OutboxMessageDao outboxMessageDao() {
      return DependencyModule_OutboxFactory.outbox(databaseProvider.get());
    }

    LocalIdentityDao localIdentityDao() {
      return DependencyModule_IdentityFactory.identity(databaseProvider.get());
    }

    ContactDao contactDao() {
      return DependencyModule_ContactsFactory.contacts(databaseProvider.get());
    }

    ChannelDao channelDao() {
      return DependencyModule_ChannelsFactory.channels(databaseProvider.get());
    }

    /**
     * Builds a new DataStoreSettingsRepository from the application context on every call. Code
     * that needs one shared settings object should obtain it through a provider rather than call
     * this directly.
     */
    DataStoreSettingsRepository dataStoreSettingsRepository() {
      return new DataStoreSettingsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    TrustedDeviceDao trustedDeviceDao() {
      return DependencyModule_TrustedDevicesFactory.trustedDevices(databaseProvider.get());
    }

    /**
     * Builds a new LocalIdentityManager on every call, each with its own new
     * AndroidKeystoreManager. Only the database, the DAOs' source and the device encryption
     * manager come through providers, so only those can be shared between callers.
     */
    LocalIdentityManager localIdentityManager() {
      return new LocalIdentityManager(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), localIdentityDao(), trustedDeviceDao(), new AndroidKeystoreManager(), deviceEncryptionProvider.get());
    }

    ChannelMemberDao channelMemberDao() {
      return DependencyModule_MembersFactory.members(databaseProvider.get());
    }

    /**
     * Reads the Supabase-backed object from its provider and passes it through the module factory,
     * so callers get it only as the domain DeviceRemoteDataSource type. The remote accessors below
     * follow the same pattern for their own types.
     */
    DeviceRemoteDataSource deviceRemoteDataSource() {
      return SupabaseModule_DeviceRemoteFactory.deviceRemote(supabaseDeviceRemoteDataSourceProvider.get());
    }

    ConversationRemoteDataSource conversationRemoteDataSource() {
      return SupabaseModule_ConversationRemoteFactory.conversationRemote(supabaseConversationRemoteDataSourceProvider.get());
    }

    ReceiptRemoteDataSource receiptRemoteDataSource() {
      return SupabaseModule_ReceiptRemoteFactory.receiptRemote(supabaseReceiptRemoteDataSourceProvider.get());
    }

    MessageRemoteDataSource messageRemoteDataSource() {
      return SupabaseModule_MessageRemoteFactory.messageRemote(supabaseMessageRemoteDataSourceProvider.get());
    }

    AuthRemoteDataSource authRemoteDataSource() {
      return SupabaseModule_AuthRemoteFactory.authRemote(supabaseAuthRemoteDataSourceProvider.get());
    }

    ProfileRemoteDataSource profileRemoteDataSource() {
      return SupabaseModule_ProfileRemoteFactory.profileRemote(supabaseProfileRemoteDataSourceProvider.get());
    }

    ContactRemoteDataSource contactRemoteDataSource() {
      return SupabaseModule_ContactRemoteFactory.contactRemote(supabaseContactRemoteDataSourceProvider.get());
    }

    /**
     * Same per-call pattern as the other DAO accessors: the DAO is taken from whatever the
     * database provider returns at call time.
     */
    PairingRequestDao pairingRequestDao() {
      return DependencyModule_PairingRequestsFactory.pairingRequests(databaseProvider.get());
    }
  }
}
