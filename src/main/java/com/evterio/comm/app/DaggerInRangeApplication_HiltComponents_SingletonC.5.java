package com.evterio.comm.app;

import com.google.common.collect.ImmutableSet;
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
import com.evterio.comm.core.pairing.PairingPayloadCodec;
import com.evterio.comm.core.presence.PresenceManager;
import com.evterio.comm.core.profile.ProfileAvatarResolver;
import com.evterio.comm.core.profile.ProfilePhotoStore;
import com.evterio.comm.core.push.CommsPushHealthProbe;
import com.evterio.comm.core.push.CommsPushTokenRegistrar;
import com.evterio.comm.core.push.PushReceiptAcknowledger;
import com.evterio.comm.core.push.PushRegistrationWorker_AssistedFactory;
import com.evterio.comm.core.push.PushRuntimeState;
import com.evterio.comm.core.push.PushSyncWorker_AssistedFactory;
import com.evterio.comm.core.push.PushWakeNotificationPoster;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.PrivacyGestureStore;
import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory;
import com.evterio.comm.data.remote.ChatTranslationClient;
import com.evterio.comm.data.remote.CommunityManagementRemote;
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote;
import com.evterio.comm.data.remote.GroupManagementRemote;
import com.evterio.comm.data.remote.HistoryLinkRemote;
import com.evterio.comm.data.remote.RecentMessageReconciler;
import com.evterio.comm.data.remote.SupabaseCallDataSource;
import com.evterio.comm.data.remote.SupabaseContactRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseIdentityPairingDataSource;
import com.evterio.comm.data.remote.SupabasePairingRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseProfileRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager;
import com.evterio.comm.data.repository.SupabaseBootstrapper;
import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository;
import com.evterio.comm.data.repository.SupabaseMessagingRepository;
import com.evterio.comm.data.sync.OutboxWorker_AssistedFactory;
import com.evterio.comm.domain.repository.AuthRepository;
import com.evterio.comm.feature.call.feedback.CallFeedbackAudio;
import com.evterio.comm.feature.call.integration.CallsIntegrationAdapter;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;
import com.evterio.comm.feature.chat.ChatAiClient;
import com.evterio.comm.feature.chat.MessageReactionsRepository;
import com.evterio.comm.feature.chat.RoamTripInvitesRepository;
import com.evterio.comm.video.VideoSidecarRuntime;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;
import java.util.Set;

/**
 * Application-wide component: each binding held here is created at most once per process and
 * shared by every activity, service and worker component built from it.
 */
public final class DaggerInRangeApplication_HiltComponents_SingletonC {
  private static final class SingletonCImpl extends InRangeApplication_HiltComponents.SingletonC {
    /**
     * Handed to every provider and child builder so they reach these fields through one reference.
     * Child components therefore resolve the same singleton instances rather than building their
     * own.
     */
    private final SingletonCImpl singletonCImpl = this;

    Provider<AnonIncogNotificationCenter> anonIncogNotificationCenterProvider;

    Provider<AppUpdateManager> appUpdateManagerProvider;

    Provider<AuthRepository> authProvider;

    Provider<CallFeedbackAudio> callFeedbackAudioProvider;

    Provider<CallHistoryRepository> callHistoryRepositoryProvider;

    Provider<CallsIntegrationAdapter> callsIntegrationAdapterProvider;

    Provider<CallsOnDemandSupport> callsOnDemandSupportProvider;

    Provider<CallsV2ForegroundBridge> callsV2ForegroundBridgeProvider;

    Provider<CallsV2Runtime> callsV2RuntimeProvider;

    Provider<ChatAiClient> chatAiClientProvider;

    Provider<ChatTranslationClient> chatTranslationClientProvider;

    Provider<CommsCallIdentityProvider> commsCallIdentityProvider;

    Provider<CommsDeliveryCapabilityRegistrar> commsDeliveryCapabilityRegistrarProvider;

    Provider<CommsPushHealthProbe> commsPushHealthProbeProvider;

    Provider<CommsPushTokenRegistrar> commsPushTokenRegistrarProvider;

    Provider<CommunityManagementRemote> communityManagementRemoteProvider;

    Provider<ExternalActivityGuard> externalActivityGuardProvider;

    Provider<GroupCommunityAvatarRemote> groupCommunityAvatarRemoteProvider;

    Provider<GroupManagementRemote> groupManagementRemoteProvider;

    Provider<HistoryLinkRemote> historyLinkRemoteProvider;

    Provider<HomePagePreference> homePagePreferenceProvider;

    Provider<IncomingCallWakeCoordinator> incomingCallWakeCoordinatorProvider;

    Provider<LiveRuntimeManager> liveRuntimeManagerProvider;

    Provider<MessageReactionsRepository> messageReactionsRepositoryProvider;

    Provider<MultiDeviceChatSyncRepository> multiDeviceChatSyncRepositoryProvider;

    Provider<OutboxWorker_AssistedFactory> outboxWorker_AssistedFactoryProvider;

    Provider<PairingPayloadCodec> pairingPayloadCodecProvider;

    Provider<PresenceManager> presenceManagerProvider;

    Provider<PrivacyGestureStore> privacyGestureStoreProvider;

    Provider<ProfileAvatarResolver> profileAvatarResolverProvider;

    Provider<ProfilePhotoStore> profilePhotoStoreProvider;

    Provider<ProtectedChannelSession> protectedChannelSessionProvider;

    Provider<PushReceiptAcknowledger> pushReceiptAcknowledgerProvider;

    Provider<PushRegistrationWorker_AssistedFactory> pushRegistrationWorker_AssistedFactoryProvider;

    Provider<PushRuntimeState> pushRuntimeStateProvider;

    Provider<PushSyncWorker_AssistedFactory> pushSyncWorker_AssistedFactoryProvider;

    Provider<PushWakeNotificationPoster> pushWakeNotificationPosterProvider;

    Provider<RecentMessageReconciler> recentMessageReconcilerProvider;

    Provider<RoamTripInvitesRepository> roamTripInvitesRepositoryProvider;

    Provider<RuntimeDiagnosticUploader> runtimeDiagnosticUploaderProvider;

    Provider<SafeDiagnostics> safeDiagnosticsProvider;

    Provider<SupabaseBootstrapper> supabaseBootstrapperProvider;

    Provider<SupabaseCallDataSource> supabaseCallDataSourceProvider;

    Provider<SupabaseContactRemoteDataSource> supabaseContactRemoteDataSourceProvider;

    Provider<SupabaseDeviceManagementRepository> supabaseDeviceManagementRepositoryProvider;

    Provider<SupabaseIdentityPairingDataSource> supabaseIdentityPairingDataSourceProvider;

    Provider<SupabaseMessagingRepository> supabaseMessagingRepositoryProvider;

    Provider<SupabasePairingRemoteDataSource> supabasePairingRemoteDataSourceProvider;

    Provider<SupabaseProfileRemoteDataSource> supabaseProfileRemoteDataSourceProvider;

    Provider<SupabaseRealtimeConnectionManager> supabaseRealtimeConnectionManagerProvider;

    Provider<UpdateCheckWorker_AssistedFactory> updateCheckWorker_AssistedFactoryProvider;

    Provider<VideoSidecarRuntime> videoSidecarRuntimeProvider;

    /**
     * Each provider keeps only the component and an id, and the DoubleCheck or SingleCheck wrapper
     * defers the build to the first get(). Nothing is constructed here, so assignment order inside
     * this method carries no dependency. All initialize methods must still finish before any
     * get(), because an unassigned field would throw a NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // The id picks the binding, and ids do not follow field order. Here 30 is assigned before
      // 29, and 31 after 33. Read the id from each line rather than from its position.
      this.supabaseProfileRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseProfileRemoteDataSource>(singletonCImpl, 27));
      this.supabaseContactRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseContactRemoteDataSource>(singletonCImpl, 28));
      this.pairingPayloadCodecProvider = DoubleCheck.provider(new SwitchingProvider<PairingPayloadCodec>(singletonCImpl, 30));
      this.supabasePairingRemoteDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabasePairingRemoteDataSource>(singletonCImpl, 29));
      this.recentMessageReconcilerProvider = DoubleCheck.provider(new SwitchingProvider<RecentMessageReconciler>(singletonCImpl, 32));
      this.liveRuntimeManagerProvider = DoubleCheck.provider(new SwitchingProvider<LiveRuntimeManager>(singletonCImpl, 33));
      this.supabaseRealtimeConnectionManagerProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseRealtimeConnectionManager>(singletonCImpl, 31));
      this.pushRuntimeStateProvider = DoubleCheck.provider(new SwitchingProvider<PushRuntimeState>(singletonCImpl, 35));
      this.commsPushTokenRegistrarProvider = DoubleCheck.provider(new SwitchingProvider<CommsPushTokenRegistrar>(singletonCImpl, 34));
      this.supabaseMessagingRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseMessagingRepository>(singletonCImpl, 25));
      // SingleCheck caches the first result but does no locking. Two threads making the first call
      // together can each build an instance. Only the worker assisted factories use it, so
      // anything moved onto SingleCheck must tolerate a second copy.
      this.outboxWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<OutboxWorker_AssistedFactory>(singletonCImpl, 24));
      this.pushRegistrationWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<PushRegistrationWorker_AssistedFactory>(singletonCImpl, 36));
      // DoubleCheck locks on first access and then returns the same instance for the life of the
      // component. Bindings that hold shared state, such as push, realtime, auth and runtime
      // managers, stay on it.
      this.pushReceiptAcknowledgerProvider = DoubleCheck.provider(new SwitchingProvider<PushReceiptAcknowledger>(singletonCImpl, 38));
      this.pushWakeNotificationPosterProvider = DoubleCheck.provider(new SwitchingProvider<PushWakeNotificationPoster>(singletonCImpl, 39));
      this.pushSyncWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<PushSyncWorker_AssistedFactory>(singletonCImpl, 37));
      this.externalActivityGuardProvider = DoubleCheck.provider(new SwitchingProvider<ExternalActivityGuard>(singletonCImpl, 42));
      this.appUpdateManagerProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateManager>(singletonCImpl, 41));
      this.updateCheckWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<UpdateCheckWorker_AssistedFactory>(singletonCImpl, 40));
      this.multiDeviceChatSyncRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MultiDeviceChatSyncRepository>(singletonCImpl, 44));
      this.supabaseBootstrapperProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseBootstrapper>(singletonCImpl, 43));
      this.commsPushHealthProbeProvider = DoubleCheck.provider(new SwitchingProvider<CommsPushHealthProbe>(singletonCImpl, 45));
      this.runtimeDiagnosticUploaderProvider = DoubleCheck.provider(new SwitchingProvider<RuntimeDiagnosticUploader>(singletonCImpl, 46));
      this.protectedChannelSessionProvider = DoubleCheck.provider(new SwitchingProvider<ProtectedChannelSession>(singletonCImpl, 48));
      this.authProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 47));
      this.presenceManagerProvider = DoubleCheck.provider(new SwitchingProvider<PresenceManager>(singletonCImpl, 49));
    }

    /**
     * Same rules as initialize2: ids 50 to 74, deferred construction, and order is free within the
     * method.
     */
    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      // Id 51 is assigned before 50 here. The order follows no numbering rule and does not need
      // to.
      this.commsCallIdentityProvider = DoubleCheck.provider(new SwitchingProvider<CommsCallIdentityProvider>(singletonCImpl, 51));
      this.callsV2RuntimeProvider = DoubleCheck.provider(new SwitchingProvider<CallsV2Runtime>(singletonCImpl, 50));
      this.supabaseIdentityPairingDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseIdentityPairingDataSource>(singletonCImpl, 52));
      this.videoSidecarRuntimeProvider = DoubleCheck.provider(new SwitchingProvider<VideoSidecarRuntime>(singletonCImpl, 53));
      this.callHistoryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CallHistoryRepository>(singletonCImpl, 54));
      this.callsV2ForegroundBridgeProvider = DoubleCheck.provider(new SwitchingProvider<CallsV2ForegroundBridge>(singletonCImpl, 56));
      this.callsIntegrationAdapterProvider = DoubleCheck.provider(new SwitchingProvider<CallsIntegrationAdapter>(singletonCImpl, 57));
      this.callFeedbackAudioProvider = DoubleCheck.provider(new SwitchingProvider<CallFeedbackAudio>(singletonCImpl, 58));
      this.callsOnDemandSupportProvider = DoubleCheck.provider(new SwitchingProvider<CallsOnDemandSupport>(singletonCImpl, 55));
      this.chatAiClientProvider = DoubleCheck.provider(new SwitchingProvider<ChatAiClient>(singletonCImpl, 59));
      this.chatTranslationClientProvider = DoubleCheck.provider(new SwitchingProvider<ChatTranslationClient>(singletonCImpl, 60));
      this.privacyGestureStoreProvider = DoubleCheck.provider(new SwitchingProvider<PrivacyGestureStore>(singletonCImpl, 61));
      this.supabaseCallDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseCallDataSource>(singletonCImpl, 62));
      this.groupManagementRemoteProvider = DoubleCheck.provider(new SwitchingProvider<GroupManagementRemote>(singletonCImpl, 64));
      this.messageReactionsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MessageReactionsRepository>(singletonCImpl, 63));
      this.roamTripInvitesRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<RoamTripInvitesRepository>(singletonCImpl, 65));
      this.communityManagementRemoteProvider = DoubleCheck.provider(new SwitchingProvider<CommunityManagementRemote>(singletonCImpl, 66));
      this.groupCommunityAvatarRemoteProvider = DoubleCheck.provider(new SwitchingProvider<GroupCommunityAvatarRemote>(singletonCImpl, 67));
      this.supabaseDeviceManagementRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseDeviceManagementRepository>(singletonCImpl, 68));
      this.historyLinkRemoteProvider = DoubleCheck.provider(new SwitchingProvider<HistoryLinkRemote>(singletonCImpl, 69));
      this.profilePhotoStoreProvider = DoubleCheck.provider(new SwitchingProvider<ProfilePhotoStore>(singletonCImpl, 70));
      this.profileAvatarResolverProvider = DoubleCheck.provider(new SwitchingProvider<ProfileAvatarResolver>(singletonCImpl, 71));
      this.homePagePreferenceProvider = DoubleCheck.provider(new SwitchingProvider<HomePagePreference>(singletonCImpl, 72));
      this.commsDeliveryCapabilityRegistrarProvider = DoubleCheck.provider(new SwitchingProvider<CommsDeliveryCapabilityRegistrar>(singletonCImpl, 73));
      this.incomingCallWakeCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<IncomingCallWakeCoordinator>(singletonCImpl, 74));
    }

    /**
     * Delegates to the helper, whose returned instance is not needed by this override.
     */
    @Override
    public void injectInRangeApplication(InRangeApplication inRangeApplication) {
      injectInRangeApplication2(inRangeApplication);
    }

    /**
     * An empty set leaves Hilt's default fragment-context behaviour in place. Hilt reads at most
     * one entry, so adding a value here changes that behaviour for every fragment in the app.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * A new builder is returned on every call, so each retained activity scope gets its own child
     * component. Its parent is always this single component.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * As with activities, each service gets a fresh child component tied to this one, so services
     * see the same singletons.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Every get() below builds its singleton, and anything it depends on, at application injection
     * time. Instances built here are the same ones later handed to activities, services and
     * workers. Moving a field here makes that object start with the app instead of on first use.
     */
    private InRangeApplication injectInRangeApplication2(InRangeApplication instance) {
      // The worker factory is set first, so the application holds it before any of the other
      // members are built.
      InRangeApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      InRangeApplication_MembersInjector.injectLocalIdentityManager(instance, localIdentityManager());
      // Calling the bootstrapper's get() here is what first constructs it for the process, unless
      // something else already asked for it.
      InRangeApplication_MembersInjector.injectSupabaseBootstrapper(instance, supabaseBootstrapperProvider.get());
      InRangeApplication_MembersInjector.injectNotificationCenter(instance, anonIncogNotificationCenterProvider.get());
      InRangeApplication_MembersInjector.injectDiagnostics(instance, safeDiagnosticsProvider.get());
      // Push token, health, runtime-state, receipt and wake-notification objects all come from
      // DoubleCheck providers. The application therefore shares the exact instances that the push
      // workers and services receive later.
      InRangeApplication_MembersInjector.injectPushTokens(instance, commsPushTokenRegistrarProvider.get());
      InRangeApplication_MembersInjector.injectPushHealth(instance, commsPushHealthProbeProvider.get());
      InRangeApplication_MembersInjector.injectPushRuntime(instance, pushRuntimeStateProvider.get());
      InRangeApplication_MembersInjector.injectPushReceipts(instance, pushReceiptAcknowledgerProvider.get());
      InRangeApplication_MembersInjector.injectWakeNotifications(instance, pushWakeNotificationPosterProvider.get());
      InRangeApplication_MembersInjector.injectLiveRuntime(instance, liveRuntimeManagerProvider.get());
      InRangeApplication_MembersInjector.injectRuntimeDiagnostics(instance, runtimeDiagnosticUploaderProvider.get());
      // Realtime comes from a component method rather than a provider field. It is the last member
      // set on the application.
      InRangeApplication_MembersInjector.injectRealtime(instance, realtimeConnectionManager());
      return instance;
    }

    /**
     * Provider that names its binding only by an integer id and reaches other bindings through the
     * component it holds. Wrapping it in DoubleCheck or SingleCheck decides whether the result is
     * cached and how safely.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Fixed at construction; one SwitchingProvider instance always resolves the same binding.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }
    }
  }
}
