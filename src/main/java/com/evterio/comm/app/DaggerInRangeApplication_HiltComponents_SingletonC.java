package com.evterio.comm.app;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.evterio.comm.core.navigation.SessionViewModel;
import com.evterio.comm.core.navigation.SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.navigation.ShellBadgeViewModel;
import com.evterio.comm.core.navigation.ShellBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.profile.ProfileAvatarViewModel;
import com.evterio.comm.core.profile.ProfileAvatarViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.runtime.RuntimeUiViewModel;
import com.evterio.comm.core.runtime.RuntimeUiViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.alerts.AlertsViewModel;
import com.evterio.comm.feature.alerts.AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.auth.AuthViewModel;
import com.evterio.comm.feature.auth.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.auth.ForceNewLockViewModel;
import com.evterio.comm.feature.auth.ForceNewLockViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.auth.InRangeAccountViewModel;
import com.evterio.comm.feature.auth.InRangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.call.CallsV2ViewModel;
import com.evterio.comm.feature.call.CallsV2ViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.channels.ChannelsViewModel;
import com.evterio.comm.feature.channels.ChannelsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.channels.CreateGroupViewModel;
import com.evterio.comm.feature.channels.CreateGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.channels.GroupDetailsViewModel;
import com.evterio.comm.feature.channels.GroupDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatAiViewModel;
import com.evterio.comm.feature.chat.ChatAiViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatTranslationViewModel;
import com.evterio.comm.feature.chat.ChatTranslationViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatViewModel;
import com.evterio.comm.feature.chat.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.communities.CommunitiesViewModel;
import com.evterio.comm.feature.communities.CommunitiesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.emergency.EmergencyViewModel;
import com.evterio.comm.feature.emergency.EmergencyViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.gymdates.GymDatesViewModel;
import com.evterio.comm.feature.gymdates.GymDatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.ContactDevicesViewModel;
import com.evterio.comm.feature.home.ContactDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.DevicesViewModel;
import com.evterio.comm.feature.home.DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeSecurityViewModel;
import com.evterio.comm.feature.home.HomeSecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeTranslatorViewModel;
import com.evterio.comm.feature.home.HomeTranslatorViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeViewModel;
import com.evterio.comm.feature.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeWeatherViewModel;
import com.evterio.comm.feature.home.HomeWeatherViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.IdentityViewModel;
import com.evterio.comm.feature.home.IdentityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.MyDevicesViewModel;
import com.evterio.comm.feature.home.MyDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.QueueViewModel;
import com.evterio.comm.feature.home.QueueViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.SecurityViewModel;
import com.evterio.comm.feature.home.SecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.people.PeopleViewModel;
import com.evterio.comm.feature.people.PeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.people.PhoneContactsViewModel;
import com.evterio.comm.feature.people.PhoneContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.people.ScanQrViewModel;
import com.evterio.comm.feature.people.ScanQrViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.AppWallpaperViewModel;
import com.evterio.comm.feature.settings.AppWallpaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.FeedbackViewModel;
import com.evterio.comm.feature.settings.FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.HistoryLinkViewModel;
import com.evterio.comm.feature.settings.HistoryLinkViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.PanicSettingsViewModel;
import com.evterio.comm.feature.settings.PanicSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.SettingsViewModel;
import com.evterio.comm.feature.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.updates.UpdatesViewModel;
import com.evterio.comm.feature.updates.UpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Provider;

import java.util.Map;

/**
 * Outer holder for the app-wide component. Its only member is the view model component below,
 * which ties each view model type to the provider that creates it.
 */
public final class DaggerInRangeApplication_HiltComponents_SingletonC {
  /*
   * View model component: keeps one provider per view model type and builds the
   * map from each view model's class key to its provider for lookup at runtime.
   */
  private static final class ViewModelCImpl extends InRangeApplication_HiltComponents.ViewModelC {
    /**
     * There is one provider field per view model type, 49 in all, and each has exactly one
     * matching put in getHiltViewModelMap. The fields are not final, so they can be assigned after
     * the instance exists. Every field must be non-null before the map is requested:
     * ImmutableMap.Builder.put throws NullPointerException on a null value, and the whole map then
     * fails, not just that entry. Adding a view model takes three changes: a field here, a put
     * below, and a larger size hint.
     */
    Provider<AlertsViewModel> alertsViewModelProvider;

    Provider<AppLockSettingsViewModel> appLockSettingsViewModelProvider;

    Provider<AppWallpaperViewModel> appWallpaperViewModelProvider;

    Provider<AuthViewModel> authViewModelProvider;

    Provider<CallsV2ViewModel> callsV2ViewModelProvider;

    Provider<ChannelsViewModel> channelsViewModelProvider;

    Provider<ChatAiViewModel> chatAiViewModelProvider;

    Provider<ChatLocationShareViewModel> chatLocationShareViewModelProvider;

    Provider<ChatTranslationViewModel> chatTranslationViewModelProvider;

    Provider<ChatViewModel> chatViewModelProvider;

    Provider<ChatVisibilityViewModel> chatVisibilityViewModelProvider;

    Provider<CommunitiesViewModel> communitiesViewModelProvider;

    Provider<ContactDevicesViewModel> contactDevicesViewModelProvider;

    Provider<CreateGroupViewModel> createGroupViewModelProvider;

    Provider<CrossAppAlertDetailViewModel> crossAppAlertDetailViewModelProvider;

    Provider<CrossAppAlertsSettingsViewModel> crossAppAlertsSettingsViewModelProvider;

    Provider<DevicesViewModel> devicesViewModelProvider;

    Provider<EmergencyViewModel> emergencyViewModelProvider;

    Provider<FeedbackViewModel> feedbackViewModelProvider;

    Provider<ForceNewLockViewModel> forceNewLockViewModelProvider;

    Provider<GroupDetailsViewModel> groupDetailsViewModelProvider;

    Provider<GroupTripLinkAccountViewModel> groupTripLinkAccountViewModelProvider;

    Provider<GymDatesViewModel> gymDatesViewModelProvider;

    Provider<HistoryLinkViewModel> historyLinkViewModelProvider;

    Provider<HomeSecurityViewModel> homeSecurityViewModelProvider;

    Provider<HomeTranslatorViewModel> homeTranslatorViewModelProvider;

    Provider<HomeViewModel> homeViewModelProvider;

    Provider<HomeWeatherViewModel> homeWeatherViewModelProvider;

    Provider<IdentityViewModel> identityViewModelProvider;

    Provider<InRangeAccountViewModel> inRangeAccountViewModelProvider;

    Provider<MyDevicesViewModel> myDevicesViewModelProvider;

    Provider<PanicSettingsViewModel> panicSettingsViewModelProvider;

    Provider<PeopleViewModel> peopleViewModelProvider;

    Provider<PhoneContactsViewModel> phoneContactsViewModelProvider;

    Provider<PremiumHomeAppWidgetsViewModel> premiumHomeAppWidgetsViewModelProvider;

    Provider<PrivacyGestureEnrollmentViewModel> privacyGestureEnrollmentViewModelProvider;

    Provider<ProfileAvatarViewModel> profileAvatarViewModelProvider;

    Provider<ProfilePhotoActionsViewModel> profilePhotoActionsViewModelProvider;

    Provider<ProtectedChatEntryViewModel> protectedChatEntryViewModelProvider;

    Provider<QueueViewModel> queueViewModelProvider;

    Provider<RuntimeUiViewModel> runtimeUiViewModelProvider;

    Provider<ScanQrViewModel> scanQrViewModelProvider;

    Provider<SecurityViewModel> securityViewModelProvider;

    Provider<SessionViewModel> sessionViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    Provider<ShellBadgeViewModel> shellBadgeViewModelProvider;

    Provider<UpdatesViewModel> updatesViewModelProvider;

    Provider<VoiceMessageViewModel> voiceMessageViewModelProvider;

    /**
     * This is the last field. The total of 49 fields has to agree with the count passed to
     * builderWithExpectedSize.
     */
    Provider<WaypointDrawerViewModel> waypointDrawerViewModelProvider;

    /**
     * Each call builds a new map that holds the provider references as they are at that moment. A
     * field reassigned later shows up only in maps built after the change. The providers are held
     * in the map, not called, so no view model is created until a caller asks a provider for one.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(49).put(AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) alertsViewModelProvider)).put(AppLockSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) appLockSettingsViewModelProvider)).put(AppWallpaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) appWallpaperViewModelProvider)).put(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) authViewModelProvider)).put(CallsV2ViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callsV2ViewModelProvider)).put(ChannelsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) channelsViewModelProvider)).put(ChatAiViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatAiViewModelProvider)).put(ChatLocationShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatLocationShareViewModelProvider)).put(ChatTranslationViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatTranslationViewModelProvider)).put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider)).put(ChatVisibilityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatVisibilityViewModelProvider)).put(CommunitiesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) communitiesViewModelProvider)).put(ContactDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) contactDevicesViewModelProvider)).put(CreateGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) createGroupViewModelProvider)).put(CrossAppAlertDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) crossAppAlertDetailViewModelProvider)).put(CrossAppAlertsSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) crossAppAlertsSettingsViewModelProvider)).put(DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) devicesViewModelProvider)).put(EmergencyViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) emergencyViewModelProvider)).put(FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) feedbackViewModelProvider)).put(ForceNewLockViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) forceNewLockViewModelProvider)).put(GroupDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupDetailsViewModelProvider)).put(GroupTripLinkAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupTripLinkAccountViewModelProvider)).put(GymDatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) gymDatesViewModelProvider)).put(HistoryLinkViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) historyLinkViewModelProvider)).put(HomeSecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeSecurityViewModelProvider)).put(HomeTranslatorViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeTranslatorViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(HomeWeatherViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeWeatherViewModelProvider)).put(IdentityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) identityViewModelProvider)).put(InRangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) inRangeAccountViewModelProvider)).put(MyDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) myDevicesViewModelProvider)).put(PanicSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) panicSettingsViewModelProvider)).put(PeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) peopleViewModelProvider)).put(PhoneContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) phoneContactsViewModelProvider)).put(PremiumHomeAppWidgetsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) premiumHomeAppWidgetsViewModelProvider)).put(PrivacyGestureEnrollmentViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) privacyGestureEnrollmentViewModelProvider)).put(ProfileAvatarViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileAvatarViewModelProvider)).put(ProfilePhotoActionsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profilePhotoActionsViewModelProvider)).put(ProtectedChatEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) protectedChatEntryViewModelProvider)).put(QueueViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) queueViewModelProvider)).put(RuntimeUiViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) runtimeUiViewModelProvider)).put(ScanQrViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) scanQrViewModelProvider)).put(SecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) securityViewModelProvider)).put(SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) sessionViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(ShellBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) shellBadgeViewModelProvider)).put(UpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) updatesViewModelProvider)).put(VoiceMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) voiceMessageViewModelProvider)).put(WaypointDrawerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) waypointDrawerViewModelProvider)).build());
    }
  }
}
