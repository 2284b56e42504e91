package com.evterio.comm.app;

import com.google.common.collect.ImmutableMap;
import com.evterio.comm.core.navigation.SessionViewModel;
import com.evterio.comm.core.navigation.ShellBadgeViewModel;
import com.evterio.comm.core.profile.ProfileAvatarViewModel;
import com.evterio.comm.core.runtime.RuntimeUiViewModel;
import com.evterio.comm.core.security.AndroidKeystoreManager;
import com.evterio.comm.feature.alerts.AlertsViewModel;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel;
import com.evterio.comm.feature.auth.AuthViewModel;
import com.evterio.comm.feature.auth.ForceNewLockViewModel;
import com.evterio.comm.feature.auth.InRangeAccountViewModel;
import com.evterio.comm.feature.call.CallsV2ViewModel;
import com.evterio.comm.feature.channels.ChannelsViewModel;
import com.evterio.comm.feature.channels.CreateGroupViewModel;
import com.evterio.comm.feature.channels.GroupDetailsViewModel;
import com.evterio.comm.feature.chat.ChatAiViewModel;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel;
import com.evterio.comm.feature.chat.ChatTranslationViewModel;
import com.evterio.comm.feature.chat.ChatViewModel;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel;
import com.evterio.comm.feature.communities.CommunitiesViewModel;
import com.evterio.comm.feature.emergency.EmergencyViewModel;
import com.evterio.comm.feature.gymdates.GymDatesViewModel;
import com.evterio.comm.feature.home.ContactDevicesViewModel;
import com.evterio.comm.feature.home.DevicesViewModel;
import com.evterio.comm.feature.home.HomeSecurityViewModel;
import com.evterio.comm.feature.home.HomeTranslatorViewModel;
import com.evterio.comm.feature.home.HomeViewModel;
import com.evterio.comm.feature.home.HomeWeatherViewModel;
import com.evterio.comm.feature.home.IdentityViewModel;
import com.evterio.comm.feature.home.MyDevicesViewModel;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel;
import com.evterio.comm.feature.home.QueueViewModel;
import com.evterio.comm.feature.home.SecurityViewModel;
import com.evterio.comm.feature.people.PeopleViewModel;
import com.evterio.comm.feature.people.PhoneContactsViewModel;
import com.evterio.comm.feature.people.ScanQrViewModel;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel;
import com.evterio.comm.feature.settings.AppWallpaperViewModel;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel;
import com.evterio.comm.feature.settings.FeedbackViewModel;
import com.evterio.comm.feature.settings.HistoryLinkViewModel;
import com.evterio.comm.feature.settings.PanicSettingsViewModel;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel;
import com.evterio.comm.feature.settings.SettingsViewModel;
import com.evterio.comm.feature.updates.UpdatesViewModel;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import java.util.Map;

// The view model component implementation and its switching provider, which creates each
// view model by its numeric id.
public final class DaggerInRangeApplication_HiltComponents_SingletonC {

  /**
   * View model component scoped to one view model's lifetime. Anything read through it, such as
   * savedStateHandle, belongs to the single view model being created. Shared state is reached
   * through singletonCImpl instead.
   */
  private static final class ViewModelCImpl extends InRangeApplication_HiltComponents.ViewModelC {
    /**
     * A self reference, so code nested in this component can pass the same instance to each
     * SwitchingProvider. All providers made here then see the same savedStateHandle and
     * view-model-scoped bindings.
     */
    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * The application-wide component. Providers read through it return the application-scoped
     * instances, so all view models built here share those objects.
     */
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Must be one of 0 to 48. Any other value is accepted by the constructor and fails only when
       * get() is first called.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * The cast to T is unchecked. If an id is paired with the wrong T, no error occurs here; the
       * ClassCastException appears later, where the caller uses the result.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each call builds a new view model, and nothing here caches it. Keeping one instance per
        // screen depends on the view model store that calls this provider.
        switch (id) {
          case 0: // com.evterio.comm.feature.alerts.AlertsViewModel 
          // Arguments are matched to the constructor by position. Two parameters of the same type
          // could be swapped without any compile error, so keep the order in step with the
          // constructor.
          return (T) new AlertsViewModel(singletonCImpl.channelDao(), singletonCImpl.contactDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.appUpdateManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 1: // com.evterio.comm.feature.settings.AppLockSettingsViewModel 
          return (T) new AppLockSettingsViewModel(singletonCImpl.settingsProvider.get(), singletonCImpl.securePasscodeStore());

          case 2: // com.evterio.comm.feature.settings.AppWallpaperViewModel 
          return (T) new AppWallpaperViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.evterio.comm.feature.auth.AuthViewModel 
          // The recovery verifier and the temporary lock recovery client come from viewModelCImpl,
          // not the singleton. They are built within this view model component rather than shared
          // application-wide.
          return (T) new AuthViewModel(singletonCImpl.authProvider.get(), singletonCImpl.securePasscodeStore(), viewModelCImpl.passcodeRecoveryVerifier(), viewModelCImpl.temporaryLockRecoveryClient(), singletonCImpl.settingsProvider.get());

          case 4: // com.evterio.comm.feature.call.CallsV2ViewModel 
          return (T) new CallsV2ViewModel(singletonCImpl.peopleRepository(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.callsOnDemandSupportProvider.get());

          case 5: // com.evterio.comm.feature.channels.ChannelsViewModel 
          return (T) new ChannelsViewModel(singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.messageRepository(), singletonCImpl.messageDao());

          case 6: // com.evterio.comm.feature.chat.ChatAiViewModel 
          return (T) new ChatAiViewModel(singletonCImpl.chatAiClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 7: // com.evterio.comm.feature.chat.ChatLocationShareViewModel 
          // savedStateHandle carries the arguments and saved state of the navigation entry or
          // screen that owns this view model. View models that take it read their parameters from
          // there.
          return (T) new ChatLocationShareViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.messageRepository(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 8: // com.evterio.comm.feature.chat.ChatTranslationViewModel 
          return (T) new ChatTranslationViewModel(singletonCImpl.chatTranslationClientProvider.get(), singletonCImpl.liveRuntimeManagerProvider.get(), singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // com.evterio.comm.feature.chat.ChatViewModel 
          // callsV2RuntimeProvider is wrapped in DoubleCheck.lazy, so the calls runtime is not
          // requested when ChatViewModel is built. The first get() on the Lazy asks the provider
          // once, and later calls return that same object. Cases 4 and 47 instead call get() at
          // construction time.
          return (T) new ChatViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.channelRepository(), singletonCImpl.messageRepository(), singletonCImpl.peopleRepository(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.attachmentRepositoryProvider.get(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.protectedChannelSessionProvider.get(), singletonCImpl.securePasscodeStore(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.privacyGestureStoreProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get(), singletonCImpl.callRemoteDataSource(), singletonCImpl.presenceManagerProvider.get(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.messageReactionsRepositoryProvider.get(), DoubleCheck.lazy(singletonCImpl.callsV2RuntimeProvider), singletonCImpl.callsOnDemandSupportProvider.get(), singletonCImpl.roamTripInvitesRepositoryProvider.get(), singletonCImpl.contactSosChatRepositoryProvider.get(), singletonCImpl.liveRuntimeManagerProvider.get());

          case 10: // com.evterio.comm.feature.chat.ChatVisibilityViewModel 
          return (T) new ChatVisibilityViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.messageRepository(), singletonCImpl.anonIncogNotificationCenterProvider.get());

          case 11: // com.evterio.comm.feature.communities.CommunitiesViewModel 
          return (T) new CommunitiesViewModel(singletonCImpl.communityManagementRemoteProvider.get(), singletonCImpl.groupCommunityAvatarRemoteProvider.get(), singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.remoteMessagingRepository());

          case 12: // com.evterio.comm.feature.home.ContactDevicesViewModel 
          return (T) new ContactDevicesViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.deviceManagementRepository());

          case 13: // com.evterio.comm.feature.channels.CreateGroupViewModel 
          return (T) new CreateGroupViewModel(singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.communityManagementRemoteProvider.get(), singletonCImpl.remoteMessagingRepository());

          case 14: // com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel 
          // The alert shown in the detail view is identified through savedStateHandle, so this
          // view model is bound to the entry that opened it.
          return (T) new CrossAppAlertDetailViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel 
          return (T) new CrossAppAlertsSettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 16: // com.evterio.comm.feature.home.DevicesViewModel 
          return (T) new DevicesViewModel(singletonCImpl.deviceRepository());

          case 17: // com.evterio.comm.feature.emergency.EmergencyViewModel 
          return (T) new EmergencyViewModel(singletonCImpl.emergencyRepository(), viewModelCImpl.emergencyCheckInUseCase(), singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // com.evterio.comm.feature.settings.FeedbackViewModel 
          return (T) new FeedbackViewModel(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.remoteMessagingRepository());

          case 19: // com.evterio.comm.feature.auth.ForceNewLockViewModel 
          return (T) new ForceNewLockViewModel(singletonCImpl.securePasscodeStore(), singletonCImpl.settingsProvider.get(), singletonCImpl.authProvider.get());

          case 20: // com.evterio.comm.feature.channels.GroupDetailsViewModel 
          return (T) new GroupDetailsViewModel(singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.groupManagementRemoteProvider.get(), singletonCImpl.groupCommunityAvatarRemoteProvider.get(), singletonCImpl.remoteMessagingRepository());

          case 21: // com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel 
          return (T) new GroupTripLinkAccountViewModel(singletonCImpl.supabaseAuthManagerProvider.get());

          case 22: // com.evterio.comm.feature.gymdates.GymDatesViewModel 
          return (T) new GymDatesViewModel(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.peopleRepository(), singletonCImpl.channelRepository(), singletonCImpl.messageRepository(), singletonCImpl.localIdentityManager());

          case 23: // com.evterio.comm.feature.settings.HistoryLinkViewModel 
          return (T) new HistoryLinkViewModel(singletonCImpl.historyLinkRemoteProvider.get());

          case 24: // com.evterio.comm.feature.home.HomeSecurityViewModel 
          return (T) new HomeSecurityViewModel(singletonCImpl.authProvider.get());

          case 25: // com.evterio.comm.feature.home.HomeTranslatorViewModel 
          return (T) new HomeTranslatorViewModel(singletonCImpl.chatTranslationClientProvider.get());

          case 26: // com.evterio.comm.feature.home.HomeViewModel 
          // The DAOs are passed in directly next to the repositories. HomeViewModel therefore
          // depends on both the database access objects and the remote and sync layers.
          return (T) new HomeViewModel(singletonCImpl.channelRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.channelDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.messageDao(), singletonCImpl.appUpdateManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 27: // com.evterio.comm.feature.home.HomeWeatherViewModel 
          return (T) new HomeWeatherViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 28: // com.evterio.comm.feature.home.IdentityViewModel 
          return (T) new IdentityViewModel(singletonCImpl.localIdentityManager(), singletonCImpl.pairingPayloadCodecProvider.get(), singletonCImpl.identityPairingRemoteDataSource(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.profilePhotoStoreProvider.get(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.callRemoteDataSource(), singletonCImpl.securePasscodeStore());

          case 29: // com.evterio.comm.feature.auth.InRangeAccountViewModel 
          return (T) new InRangeAccountViewModel(singletonCImpl.supabaseAuthManagerProvider.get());

          case 30: // com.evterio.comm.feature.home.MyDevicesViewModel 
          return (T) new MyDevicesViewModel(singletonCImpl.deviceManagementRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.remoteMessagingRepository());

          case 31: // com.evterio.comm.feature.settings.PanicSettingsViewModel 
          return (T) new PanicSettingsViewModel(singletonCImpl.peopleRepository(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 32: // com.evterio.comm.feature.people.PeopleViewModel 
          return (T) new PeopleViewModel(singletonCImpl.peopleRepository(), singletonCImpl.channelRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.identityPairingRemoteDataSource(), singletonCImpl.callRemoteDataSource(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.supabaseClientProvider.get());

          case 33: // com.evterio.comm.feature.people.PhoneContactsViewModel 
          return (T) new PhoneContactsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.identityPairingRemoteDataSource());

          case 34: // com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel 
          return (T) new PremiumHomeAppWidgetsViewModel(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.deviceEncryptionProvider.get());

          case 35: // com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel 
          // Enrollment receives the passcode store and the privacy gesture store together. Both
          // are passed on every creation, so the view model can read or change either one.
          return (T) new PrivacyGestureEnrollmentViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.privacyGestureStoreProvider.get(), singletonCImpl.securePasscodeStore(), singletonCImpl.settingsProvider.get(), singletonCImpl.externalActivityGuardProvider.get());

          case 36: // com.evterio.comm.core.profile.ProfileAvatarViewModel 
          return (T) new ProfileAvatarViewModel(singletonCImpl.profileAvatarResolverProvider.get(), singletonCImpl.profilePhotoStoreProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 37: // com.evterio.comm.feature.home.ProfilePhotoActionsViewModel 
          return (T) new ProfilePhotoActionsViewModel(singletonCImpl.profilePhotoStoreProvider.get());

          case 38: // com.evterio.comm.feature.chat.ProtectedChatEntryViewModel 
          return (T) new ProtectedChatEntryViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.protectedChannelSessionProvider.get());

          case 39: // com.evterio.comm.feature.home.QueueViewModel 
          return (T) new QueueViewModel(singletonCImpl.outboxMessageDao(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.messageRepository());

          case 40: // com.evterio.comm.core.runtime.RuntimeUiViewModel 
          return (T) new RuntimeUiViewModel(singletonCImpl.liveRuntimeManagerProvider.get());

          case 41: // com.evterio.comm.feature.people.ScanQrViewModel 
          return (T) new ScanQrViewModel(singletonCImpl.peopleRepository(), singletonCImpl.pairingPayloadCodecProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.externalActivityGuardProvider.get());

          case 42: // com.evterio.comm.feature.home.SecurityViewModel 
          // A new AndroidKeystoreManager is built for each SecurityViewModel rather than taken
          // from the singleton component. No instance is shared with other view models through
          // this path.
          return (T) new SecurityViewModel(singletonCImpl.localIdentityManager(), singletonCImpl.settingsProvider.get(), singletonCImpl.remoteMessagingRepository(), new AndroidKeystoreManager());

          case 43: // com.evterio.comm.core.navigation.SessionViewModel 
          // Gets the auth provider, the Supabase auth manager, the passcode store and the home
          // page preference. Changing which instance any of these providers returns changes what
          // every session check sees.
          return (T) new SessionViewModel(singletonCImpl.authProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.securePasscodeStore(), singletonCImpl.homePagePreferenceProvider.get());

          case 44: // com.evterio.comm.feature.settings.SettingsViewModel 
          // Takes 13 dependencies, including several push-related providers. They are all resolved
          // when the view model is created, even if the settings screen never uses them.
          return (T) new SettingsViewModel(singletonCImpl.settingsProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.outboxMessageDao(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.presenceManagerProvider.get(), singletonCImpl.appUpdateManagerProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.commsPushTokenRegistrarProvider.get(), singletonCImpl.commsPushHealthProbeProvider.get(), singletonCImpl.pushRuntimeStateProvider.get(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.homePagePreferenceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 45: // com.evterio.comm.core.navigation.ShellBadgeViewModel 
          return (T) new ShellBadgeViewModel(singletonCImpl.channelDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.homePagePreferenceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 46: // com.evterio.comm.feature.updates.UpdatesViewModel 
          // Reads its arguments from savedStateHandle like the other view models here that take
          // it, so reusing it outside a navigation entry leaves those arguments unset.
          return (T) new UpdatesViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.supabaseClientProvider.get(), singletonCImpl.peopleRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.externalActivityGuardProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 47: // com.evterio.comm.feature.chat.voice.VoiceMessageViewModel 
          // Calls get() on callsV2RuntimeProvider at construction. This is eager access, unlike
          // the Lazy handed to ChatViewModel.
          return (T) new VoiceMessageViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.attachmentRepositoryProvider.get(), singletonCImpl.callsV2RuntimeProvider.get());

          case 48: // com.evterio.comm.feature.waypoints.WaypointDrawerViewModel 
          return (T) new WaypointDrawerViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.messageRepository(), singletonCImpl.chatPreferencesStoreProvider.get());

          // Reached only for an id outside 0 to 48. The id goes into the AssertionError so the bad
          // value is visible in the crash.
          default: throw new AssertionError(id);
        }
      }
    }

    /**
     * Assisted view models, whose constructors take arguments at creation time, would be listed
     * here by class. The empty map means none of the view models built by this component use
     * assisted injection.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Returns an immutable empty map, so nothing can be added to it at run time.
      return ImmutableMap.<Class<?>, Object>of();
    }
  }

}
