/*
 * Builds and links the app's dependency graph. A process-wide component uses providers to create
 * each shared service the first time it is requested. Child components for retained activity
 * scope, activities, fragments, views, view models and services hold references back to their
 * parents rather than copies of their bindings. Control enters through builder(), which requires
 * the application context module; after that, each child is made by its parent's builder. Shared
 * services sit in Provider fields that the constructor assigns before any is read, and each
 * provider switches on an integer id and reads the component's fields only when get() runs.
 * Helpers without a scope build fresh objects on every call, while providers wrapped in
 * DoubleCheck keep one instance per component.
 */
package com.evterio.comm.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import com.evterio.comm.calls.integration.CallsV2ForegroundBridge;
import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.calls.integration.CommsCallIdentityProvider;
import com.evterio.comm.calls.ui.CommsCallActivity;
import com.evterio.comm.calls.ui.CommsCallActivity_MembersInjector;
import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.callwake.ActiveCallMicrophoneService;
import com.evterio.comm.core.callwake.ActiveCallMicrophoneService_MembersInjector;
import com.evterio.comm.core.callwake.IncomingCallActivity;
import com.evterio.comm.core.callwake.IncomingCallActivity_MembersInjector;
import com.evterio.comm.core.callwake.IncomingCallLifecycleService;
import com.evterio.comm.core.callwake.IncomingCallLifecycleService_MembersInjector;
import com.evterio.comm.core.callwake.IncomingCallWakeCoordinator;
import com.evterio.comm.core.continuity.CommsContinuityService;
import com.evterio.comm.core.continuity.CommsContinuityService_MembersInjector;
import com.evterio.comm.core.continuity.CommsDeliveryCapabilityRegistrar;
import com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.navigation.HomePagePreference;
import com.evterio.comm.core.navigation.SessionViewModel;
import com.evterio.comm.core.navigation.SessionViewModel_HiltModules;
import com.evterio.comm.core.navigation.SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.navigation.SessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.core.navigation.ShellBadgeViewModel;
import com.evterio.comm.core.navigation.ShellBadgeViewModel_HiltModules;
import com.evterio.comm.core.navigation.ShellBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.navigation.ShellBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.core.notifications.MessageAlertLedger;
import com.evterio.comm.core.pairing.PairingPayloadCodec;
import com.evterio.comm.core.presence.PresenceManager;
import com.evterio.comm.core.profile.ProfileAvatarResolver;
import com.evterio.comm.core.profile.ProfileAvatarViewModel;
import com.evterio.comm.core.profile.ProfileAvatarViewModel_HiltModules;
import com.evterio.comm.core.profile.ProfileAvatarViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.profile.ProfileAvatarViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.core.profile.ProfilePhotoStore;
import com.evterio.comm.core.push.AnonIncogFirebaseMessagingService;
import com.evterio.comm.core.push.AnonIncogFirebaseMessagingService_MembersInjector;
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
import com.evterio.comm.core.runtime.RuntimeUiViewModel;
import com.evterio.comm.core.runtime.RuntimeUiViewModel_HiltModules;
import com.evterio.comm.core.runtime.RuntimeUiViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.core.runtime.RuntimeUiViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.core.security.AndroidKeystoreManager;
import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.security.PrivacyGestureStore;
import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.security.RealMessageCryptoManager;
import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.core.settings.DataStoreSettingsRepository;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.core.update.UpdateCheckWorker;
import com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ChannelMemberDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.DeviceDao;
import com.evterio.comm.data.local.dao.EmergencyCheckInDao;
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
import com.evterio.comm.data.remote.SupabaseModule_CallRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ContactRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ConversationRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_DeviceRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_IdentityPairingFactory;
import com.evterio.comm.data.remote.SupabaseModule_MessageRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_PairingRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_ProfileRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_RealtimeManagerFactory;
import com.evterio.comm.data.remote.SupabaseModule_ReceiptRemoteFactory;
import com.evterio.comm.data.remote.SupabaseModule_SupabaseClientFactory;
import com.evterio.comm.data.remote.SupabasePairingRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseProfileRemoteDataSource;
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager;
import com.evterio.comm.data.remote.SupabaseReceiptRemoteDataSource;
import com.evterio.comm.data.repository.AttachmentRepository;
import com.evterio.comm.data.repository.ProdAuthRepository;
import com.evterio.comm.data.repository.ProdChannelRepository;
import com.evterio.comm.data.repository.ProdDeviceRepository;
import com.evterio.comm.data.repository.ProdEmergencyRepository;
import com.evterio.comm.data.repository.ProdMessageRepository;
import com.evterio.comm.data.repository.ProdPeopleRepository;
import com.evterio.comm.data.repository.SupabaseBootstrapper;
import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository;
import com.evterio.comm.data.repository.SupabaseMessagingRepository;
import com.evterio.comm.data.repository.VisibilityAwareMessageRepository;
import com.evterio.comm.data.sync.AttachmentDownloadWorker;
import com.evterio.comm.data.sync.AttachmentDownloadWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingMessageScheduler;
import com.evterio.comm.data.sync.DisappearingMessageWorker;
import com.evterio.comm.data.sync.DisappearingMessageWorker_AssistedFactory;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_AssistedFactory;
import com.evterio.comm.data.sync.OutboxWorker;
import com.evterio.comm.data.sync.OutboxWorker_AssistedFactory;
import com.evterio.comm.domain.repository.AuthRemoteDataSource;
import com.evterio.comm.domain.repository.AuthRepository;
import com.evterio.comm.domain.repository.CallRemoteDataSource;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.ContactRemoteDataSource;
import com.evterio.comm.domain.repository.ConversationRemoteDataSource;
import com.evterio.comm.domain.repository.CryptoManager;
import com.evterio.comm.domain.repository.DeviceManagementRepository;
import com.evterio.comm.domain.repository.DeviceRemoteDataSource;
import com.evterio.comm.domain.repository.DeviceRepository;
import com.evterio.comm.domain.repository.EmergencyRepository;
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRepository;
import com.evterio.comm.domain.repository.PairingRemoteDataSource;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.ProfileRemoteDataSource;
import com.evterio.comm.domain.repository.RealtimeConnectionManager;
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;
import com.evterio.comm.domain.usecase.EmergencyCheckInUseCase;
import com.evterio.comm.feature.alerts.AlertsViewModel;
import com.evterio.comm.feature.alerts.AlertsViewModel_HiltModules;
import com.evterio.comm.feature.alerts.AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.alerts.AlertsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel_HiltModules;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.auth.AuthViewModel;
import com.evterio.comm.feature.auth.AuthViewModel_HiltModules;
import com.evterio.comm.feature.auth.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.auth.AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.auth.ForceNewLockViewModel;
import com.evterio.comm.feature.auth.ForceNewLockViewModel_HiltModules;
import com.evterio.comm.feature.auth.ForceNewLockViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.auth.ForceNewLockViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.auth.InRangeAccountViewModel;
import com.evterio.comm.feature.auth.InRangeAccountViewModel_HiltModules;
import com.evterio.comm.feature.auth.InRangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.auth.InRangeAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.auth.PasscodeRecoveryVerifier;
import com.evterio.comm.feature.auth.TemporaryLockRecoveryClient;
import com.evterio.comm.feature.call.CallsV2ViewModel;
import com.evterio.comm.feature.call.CallsV2ViewModel_HiltModules;
import com.evterio.comm.feature.call.CallsV2ViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.call.CallsV2ViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.call.feedback.CallFeedbackAudio;
import com.evterio.comm.feature.call.integration.CallsIntegrationAdapter;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;
import com.evterio.comm.feature.callui.UnifiedCallActivity;
import com.evterio.comm.feature.callui.UnifiedCallActivity_MembersInjector;
import com.evterio.comm.feature.channels.ChannelsViewModel;
import com.evterio.comm.feature.channels.ChannelsViewModel_HiltModules;
import com.evterio.comm.feature.channels.ChannelsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.channels.ChannelsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.channels.CreateGroupViewModel;
import com.evterio.comm.feature.channels.CreateGroupViewModel_HiltModules;
import com.evterio.comm.feature.channels.CreateGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.channels.CreateGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.channels.GroupDetailsViewModel;
import com.evterio.comm.feature.channels.GroupDetailsViewModel_HiltModules;
import com.evterio.comm.feature.channels.GroupDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.channels.GroupDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.ChatAiClient;
import com.evterio.comm.feature.chat.ChatAiViewModel;
import com.evterio.comm.feature.chat.ChatAiViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatAiViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatAiViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.ChatTranslationViewModel;
import com.evterio.comm.feature.chat.ChatTranslationViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatTranslationViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatTranslationViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.ChatViewModel;
import com.evterio.comm.feature.chat.ChatViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.ContactSosChatRepository;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel_HiltModules;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.LiveLocationShareService;
import com.evterio.comm.feature.chat.LiveLocationShareService_MembersInjector;
import com.evterio.comm.feature.chat.MessageReactionsRepository;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel_HiltModules;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.chat.RoamTripInvitesRepository;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel_HiltModules;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.communities.CommunitiesViewModel;
import com.evterio.comm.feature.communities.CommunitiesViewModel_HiltModules;
import com.evterio.comm.feature.communities.CommunitiesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.communities.CommunitiesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.emergency.EmergencyViewModel;
import com.evterio.comm.feature.emergency.EmergencyViewModel_HiltModules;
import com.evterio.comm.feature.emergency.EmergencyViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.emergency.EmergencyViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.gymdates.GymDatesViewModel;
import com.evterio.comm.feature.gymdates.GymDatesViewModel_HiltModules;
import com.evterio.comm.feature.gymdates.GymDatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.gymdates.GymDatesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.ContactDevicesViewModel;
import com.evterio.comm.feature.home.ContactDevicesViewModel_HiltModules;
import com.evterio.comm.feature.home.ContactDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.ContactDevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.DevicesViewModel;
import com.evterio.comm.feature.home.DevicesViewModel_HiltModules;
import com.evterio.comm.feature.home.DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.HomeSecurityViewModel;
import com.evterio.comm.feature.home.HomeSecurityViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeSecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeSecurityViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.HomeTranslatorViewModel;
import com.evterio.comm.feature.home.HomeTranslatorViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeTranslatorViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeTranslatorViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.HomeViewModel;
import com.evterio.comm.feature.home.HomeViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.HomeWeatherViewModel;
import com.evterio.comm.feature.home.HomeWeatherViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeWeatherViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.HomeWeatherViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.IdentityViewModel;
import com.evterio.comm.feature.home.IdentityViewModel_HiltModules;
import com.evterio.comm.feature.home.IdentityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.IdentityViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.MyDevicesViewModel;
import com.evterio.comm.feature.home.MyDevicesViewModel_HiltModules;
import com.evterio.comm.feature.home.MyDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.MyDevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel_HiltModules;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel_HiltModules;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.QueueViewModel;
import com.evterio.comm.feature.home.QueueViewModel_HiltModules;
import com.evterio.comm.feature.home.QueueViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.QueueViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.home.SecurityViewModel;
import com.evterio.comm.feature.home.SecurityViewModel_HiltModules;
import com.evterio.comm.feature.home.SecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.home.SecurityViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.people.PeopleViewModel;
import com.evterio.comm.feature.people.PeopleViewModel_HiltModules;
import com.evterio.comm.feature.people.PeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.people.PeopleViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.people.PhoneContactsViewModel;
import com.evterio.comm.feature.people.PhoneContactsViewModel_HiltModules;
import com.evterio.comm.feature.people.PhoneContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.people.PhoneContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.people.ScanQrViewModel;
import com.evterio.comm.feature.people.ScanQrViewModel_HiltModules;
import com.evterio.comm.feature.people.ScanQrViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.people.ScanQrViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.AppWallpaperViewModel;
import com.evterio.comm.feature.settings.AppWallpaperViewModel_HiltModules;
import com.evterio.comm.feature.settings.AppWallpaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.AppWallpaperViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.FeedbackViewModel;
import com.evterio.comm.feature.settings.FeedbackViewModel_HiltModules;
import com.evterio.comm.feature.settings.FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.HistoryLinkViewModel;
import com.evterio.comm.feature.settings.HistoryLinkViewModel_HiltModules;
import com.evterio.comm.feature.settings.HistoryLinkViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.HistoryLinkViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.PanicSettingsViewModel;
import com.evterio.comm.feature.settings.PanicSettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.PanicSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.PanicSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel_HiltModules;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.settings.SettingsViewModel;
import com.evterio.comm.feature.settings.SettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.updates.UpdatesViewModel;
import com.evterio.comm.feature.updates.UpdatesViewModel_HiltModules;
import com.evterio.comm.feature.updates.UpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.updates.UpdatesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel_HiltModules;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.evterio.comm.video.CommsVideoCallActivity;
import com.evterio.comm.video.CommsVideoCallActivity_MembersInjector;
import com.evterio.comm.video.VideoSidecarRuntime;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;
import io.github.jan.supabase.SupabaseClient;
import java.util.Map;
import java.util.Set;

/**
 * Holds the application-wide component for InRangeApplication. Nested component types such as
 * ActivityCImpl live inside it.
 *
 * Entry point that wires the application's singleton, activity-retained, activity, ViewModel and
 * view components. Each child holds references to its parents, not copies of their bindings.
 *
 * Application-wide component: each binding held here is created at most once per process and
 * shared by every activity, service and worker component built from it.
 *
 * Holds the application-wide component. Every binding it hands out is built from the application
 * context and other bindings of this same component.
 *
 * Hilt_InRangeApplication creates it once per process through builder().
 */
public final class DaggerInRangeApplication_HiltComponents_SingletonC {
  /**
   * Private and empty, so this class is never instantiated; it only hosts the nested builders and
   * components and the static builder() entry point.
   */
  private DaggerInRangeApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a new, empty Builder. Nothing is shared between builders, so building twice
   * gives two independent graphs, each with its own database, client and other cached services.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * The application context module is the only module that needs an instance; build() throws if
   * it was never set.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule(...) is called. build() passes it to
     * checkBuilderRequirement, which throws IllegalStateException naming ApplicationContextModule
     * when it is still null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Rejects null at once through checkNotNull, so a null module fails here with a
     * NullPointerException rather than later in build(). Calling the method again replaces the
     * module stored before; only the last one reaches the component.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Every call constructs a fresh SingletonCImpl and runs all three of its initialize steps
     * again. A second build() on the same builder therefore yields a second graph with separate
     * cached instances, not the first one again.
     */
    public InRangeApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * One builder per retained scope. The holder carries the activity's saved state; none of the
   * retained bindings reads it, so the component only takes it as Hilt's builder contract
   * requires.
   */
  private static final class ActivityRetainedCBuilder implements InRangeApplication_HiltComponents.ActivityRetainedC.Builder {
    /**
     * Parent reference that is passed unchanged to the retained component. The builder never reads
     * singleton bindings itself.
     */
    private final SingletonCImpl singletonCImpl;

    /**
     * Required before build(). A second call replaces the holder stored before, and only the last
     * holder reaches ActivityRetainedCImpl.
     */
    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /**
     * Null fails here with a NullPointerException from checkNotNull. The value is only stored, and
     * build() later checks that it was set at all.
     */
    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    /**
     * Each build() makes a new retained component with its own ActivityRetainedLifecycle provider,
     * so two retained components never share one lifecycle object. A missing holder throws
     * IllegalStateException before anything is constructed.
     */
    @Override
    public InRangeApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Collects the activity for one ActivityCImpl. The retained component given at construction
   * becomes the parent, so every activity component made from this builder sits under that same
   * retained scope and its lifecycle.
   */
  private static final class ActivityCBuilder implements InRangeApplication_HiltComponents.ActivityC.Builder {
    private Activity activity;
    private final SingletonCImpl singletonCImpl;
    private final ActivityRetainedCImpl activityRetainedCImpl;

    private ActivityCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * Null is rejected immediately with a NullPointerException. The activity is only checked,
     * because ActivityCImpl does not store the reference it receives.
     */
    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public InRangeApplication_HiltComponents.ActivityC build() {
      // Throws IllegalStateException when activity(...) was never called. The check holds even
      // though the built component does not keep the activity, so callers must still supply one.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Collects the fragment for a FragmentCImpl. The three parents are fixed when the activity
   * component creates this builder, so every fragment component it builds hangs off that activity,
   * its retained component and the singleton.
   */
  private static final class FragmentCBuilder implements InRangeApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    /**
     * Null fails here through checkNotNull. A later call replaces the fragment stored before.
     */
    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    /**
     * Fails with IllegalStateException if fragment(...) was skipped. FragmentCImpl receives the
     * fragment as a parameter and does not keep it, so only the parent chain outlives
     * construction.
     */
    @Override
    public InRangeApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Builder for a view that is hosted inside a fragment. It carries all four parents, so the
   * component it builds can reach every scope above it, down to the singleton.
   */
  private static final class ViewWithFragmentCBuilder implements InRangeApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    /**
     * checkNotNull throws on a null view, and build() throws IllegalStateException when this
     * method was never called.
     */
    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    /**
     * ViewWithFragmentCImpl receives the view as viewParam and stores only the parent references,
     * so the view itself is not retained by the component.
     */
    @Override
    public InRangeApplication_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builder for a view hosted directly by an activity. Unlike the fragment variant it takes no
   * FragmentCImpl, so views built here have no fragment scope above them.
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
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    /**
     * Requires a view, checked for presence only. The resulting ViewCImpl keeps just its three
     * parents.
     */
    @Override
    public InRangeApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Both the SavedStateHandle and the ViewModelLifecycle must be supplied before build(). A
   * builder missing either throws IllegalStateException from the check for that type.
   */
  private static final class ViewModelCBuilder implements InRangeApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Becomes ViewModelCImpl.savedStateHandle, the handle passed to every view model created
     * through that component that takes one. A view model that needs its own handle therefore
     * needs its own builder and build().
     */
    private SavedStateHandle savedStateHandle;

    /**
     * Required by build() even though ViewModelCImpl only hands it to initialize, which does not
     * read it.
     */
    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * The handle is checked before the lifecycle, so a builder missing both reports the
     * SavedStateHandle. Each successful build() creates a new ViewModelCImpl with 49 fresh
     * switching providers bound to this one handle.
     */
    @Override
    public InRangeApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builder for a service component; the service itself is checked for but not kept, since the
   * services are only injected with singleton bindings.
   */
  private static final class ServiceCBuilder implements InRangeApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /**
     * Null fails here with a NullPointerException; build() then checks only that a service was
     * given.
     */
    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    /**
     * Each service gets its own ServiceCImpl, but the components differ only in identity. Every
     * field they inject comes from the one shared singletonCImpl, so two services see the same
     * cached instances.
     */
    @Override
    public InRangeApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Holds its four parents and nothing else. It exposes no bindings and injects no members, so the
   * constructor is its only code.
   */
  private static final class ViewWithFragmentCImpl extends InRangeApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    /**
     * viewParam is accepted to match the builder's build() call and is not stored; the four parent
     * references are all this component keeps.
     */
    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  /**
   * No fragment is injected, so this component only passes on the activity's view model factory
   * and builds the view-with-fragment components below it.
   */
  private static final class FragmentCImpl extends InRangeApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    /**
     * fragmentParam is accepted and not stored. No member of a fragment is injected here, so the
     * component needs only its parents.
     */
    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    /**
     * Delegates to the activity component, which builds a new factory on each call from the same
     * view model keys. A fragment therefore creates view models with the same key set and under
     * the same retained parent as its activity.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Passes this fragment component as a parent, so each view built from the returned builder can
     * reach the fragment, its activity, the retained component and the singleton.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Like the view-with-fragment component, it stores its three parents and exposes no bindings or
   * inject methods of its own.
   */
  private static final class ViewCImpl extends InRangeApplication_HiltComponents.ViewC {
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
   * Activity-level component. It builds the view model factory from the key map, hands out
   * builders for fragments, views and view models, and field-injects its five supported
   * activities, using singleton bindings only.
   */
  private static final class ActivityCImpl extends InRangeApplication_HiltComponents.ActivityC {
    private final ActivityCImpl activityCImpl = this;
    private final SingletonCImpl singletonCImpl;
    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * activityParam is accepted but not stored. Every member injected below comes from
     * singletonCImpl, so nothing here depends on which activity instance was given.
     */
    ActivityCImpl(
        SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl,
        Activity activityParam
    ) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * Returns a new builder on each call. The builder's parent is the retained component rather
     * than this activity component, so view model components never hold a reference to the
     * activity component.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * The builder keeps this component as the fragment's activity parent, so fragments built from
     * it delegate their view model factory back here.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Views built from this builder get no fragment parent, unlike those from a fragment's
     * viewWithFragmentComponentBuilder().
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Nothing here caches the result. Each call recomputes the 49-entry key map through
     * getViewModelKeys() and allocates a new ViewModelCBuilder, so each factory builds view model
     * components under this activity's retained component.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // The factory pairs this activity's view model keys with a builder for view model
      // components under the same retained component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Maps each view model's class-name string, taken from its KeyModule's lazyClassKeyName, to
     * the Boolean that its KeyModule.provide() returns. LazyClassKeyMap lets a lookup by Class
     * match those names. Each class listed here is expected to have a provider under the same
     * class in getHiltViewModelMap; a class listed here but absent there would have no provider to
     * create it.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Sized for 49 entries, one per view model, in alphabetical order of class name.
      // ImmutableMap.Builder's build() throws IllegalArgumentException on a duplicate key, so
      // listing one view model twice fails when this method runs, not at compile time.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(49).put(AlertsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AlertsViewModel_HiltModules.KeyModule.provide()).put(AppLockSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AppLockSettingsViewModel_HiltModules.KeyModule.provide()).put(AppWallpaperViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AppWallpaperViewModel_HiltModules.KeyModule.provide()).put(AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AuthViewModel_HiltModules.KeyModule.provide()).put(CallsV2ViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CallsV2ViewModel_HiltModules.KeyModule.provide()).put(ChannelsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChannelsViewModel_HiltModules.KeyModule.provide()).put(ChatAiViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatAiViewModel_HiltModules.KeyModule.provide()).put(ChatLocationShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatLocationShareViewModel_HiltModules.KeyModule.provide()).put(ChatTranslationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatTranslationViewModel_HiltModules.KeyModule.provide()).put(ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatViewModel_HiltModules.KeyModule.provide()).put(ChatVisibilityViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatVisibilityViewModel_HiltModules.KeyModule.provide()).put(CommunitiesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CommunitiesViewModel_HiltModules.KeyModule.provide()).put(ContactDevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ContactDevicesViewModel_HiltModules.KeyModule.provide()).put(CreateGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CreateGroupViewModel_HiltModules.KeyModule.provide()).put(CrossAppAlertDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CrossAppAlertDetailViewModel_HiltModules.KeyModule.provide()).put(CrossAppAlertsSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CrossAppAlertsSettingsViewModel_HiltModules.KeyModule.provide()).put(DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DevicesViewModel_HiltModules.KeyModule.provide()).put(EmergencyViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, EmergencyViewModel_HiltModules.KeyModule.provide()).put(FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FeedbackViewModel_HiltModules.KeyModule.provide()).put(ForceNewLockViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ForceNewLockViewModel_HiltModules.KeyModule.provide()).put(GroupDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupDetailsViewModel_HiltModules.KeyModule.provide()).put(GroupTripLinkAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupTripLinkAccountViewModel_HiltModules.KeyModule.provide()).put(GymDatesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GymDatesViewModel_HiltModules.KeyModule.provide()).put(HistoryLinkViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HistoryLinkViewModel_HiltModules.KeyModule.provide()).put(HomeSecurityViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeSecurityViewModel_HiltModules.KeyModule.provide()).put(HomeTranslatorViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeTranslatorViewModel_HiltModules.KeyModule.provide()).put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide()).put(HomeWeatherViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeWeatherViewModel_HiltModules.KeyModule.provide()).put(IdentityViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, IdentityViewModel_HiltModules.KeyModule.provide()).put(InRangeAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, InRangeAccountViewModel_HiltModules.KeyModule.provide()).put(MyDevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MyDevicesViewModel_HiltModules.KeyModule.provide()).put(PanicSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PanicSettingsViewModel_HiltModules.KeyModule.provide()).put(PeopleViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PeopleViewModel_HiltModules.KeyModule.provide()).put(PhoneContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PhoneContactsViewModel_HiltModules.KeyModule.provide()).put(PremiumHomeAppWidgetsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PremiumHomeAppWidgetsViewModel_HiltModules.KeyModule.provide()).put(PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PrivacyGestureEnrollmentViewModel_HiltModules.KeyModule.provide()).put(ProfileAvatarViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileAvatarViewModel_HiltModules.KeyModule.provide()).put(ProfilePhotoActionsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfilePhotoActionsViewModel_HiltModules.KeyModule.provide()).put(ProtectedChatEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProtectedChatEntryViewModel_HiltModules.KeyModule.provide()).put(QueueViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, QueueViewModel_HiltModules.KeyModule.provide()).put(RuntimeUiViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RuntimeUiViewModel_HiltModules.KeyModule.provide()).put(ScanQrViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ScanQrViewModel_HiltModules.KeyModule.provide()).put(SecurityViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SecurityViewModel_HiltModules.KeyModule.provide()).put(SessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SessionViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(ShellBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ShellBadgeViewModel_HiltModules.KeyModule.provide()).put(UpdatesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, UpdatesViewModel_HiltModules.KeyModule.provide()).put(VoiceMessageViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, VoiceMessageViewModel_HiltModules.KeyModule.provide()).put(WaypointDrawerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WaypointDrawerViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * The five public inject methods each forward to a private helper that returns the same
     * instance. Each helper sets fields through the activity's MembersInjector in a fixed order.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectCommsCallActivity(CommsCallActivity commsCallActivity) {
      injectCommsCallActivity2(commsCallActivity);
    }

    @Override
    public void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity) {
      injectIncomingCallActivity2(incomingCallActivity);
    }

    @Override
    public void injectUnifiedCallActivity(UnifiedCallActivity unifiedCallActivity) {
      injectUnifiedCallActivity2(unifiedCallActivity);
    }

    @Override
    public void injectCommsVideoCallActivity(CommsVideoCallActivity commsVideoCallActivity) {
      injectCommsVideoCallActivity2(commsVideoCallActivity);
    }

    /**
     * Sets eleven fields, all from singleton scope. The order matters only for side effects: the
     * first get() on each cached provider builds that singleton and everything it needs. For
     * example, supabaseBootstrapperProvider.get() builds SupabaseMessagingRepository (id 25), and
     * that builds the realtime connection manager (id 31) and the push token registrar (id 34).
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectAuth(instance, singletonCImpl.authProvider.get());
      MainActivity_MembersInjector.injectSettings(instance, singletonCImpl.settingsProvider.get());
      MainActivity_MembersInjector.injectExternalActivityGuard(instance, singletonCImpl.externalActivityGuardProvider.get());
      MainActivity_MembersInjector.injectSupabase(instance, singletonCImpl.supabaseClientProvider.get());
      MainActivity_MembersInjector.injectPresence(instance, singletonCImpl.presenceManagerProvider.get());
      MainActivity_MembersInjector.injectBootstrapper(instance, singletonCImpl.supabaseBootstrapperProvider.get());
      // realtimeConnectionManager() is a helper rather than a provider field, but it is built from
      // the cached SupabaseRealtimeConnectionManager (id 31). By this point that manager already
      // exists, because building the bootstrapper just above needed it.
      MainActivity_MembersInjector.injectRealtime(instance, singletonCImpl.realtimeConnectionManager());
      MainActivity_MembersInjector.injectDiagnostics(instance, singletonCImpl.safeDiagnosticsProvider.get());
      MainActivity_MembersInjector.injectPushTokens(instance, singletonCImpl.commsPushTokenRegistrarProvider.get());
      MainActivity_MembersInjector.injectLiveRuntime(instance, singletonCImpl.liveRuntimeManagerProvider.get());
      MainActivity_MembersInjector.injectRuntimeDiagnostics(instance, singletonCImpl.runtimeDiagnosticUploaderProvider.get());
      return instance;
    }

    /**
     * The calls runtime is the shared singleton (id 50). peopleRepository() has no scope, so each
     * CommsCallActivity injection gets its own ProdPeopleRepository, built over shared DAOs and
     * remote sources.
     */
    private CommsCallActivity injectCommsCallActivity2(CommsCallActivity instance2) {
      CommsCallActivity_MembersInjector.injectRuntime(instance2, singletonCImpl.callsV2RuntimeProvider.get());
      CommsCallActivity_MembersInjector.injectPeople(instance2, singletonCImpl.peopleRepository());
      return instance2;
    }

    /**
     * Both runtimes are cached singletons, and VideoSidecarRuntime (id 53) takes CallsV2Runtime as
     * a constructor argument. The activity and the video runtime it receives therefore hold the
     * same calls runtime object.
     */
    private IncomingCallActivity injectIncomingCallActivity2(IncomingCallActivity instance3) {
      IncomingCallActivity_MembersInjector.injectRuntime(instance3, singletonCImpl.callsV2RuntimeProvider.get());
      IncomingCallActivity_MembersInjector.injectVideoRuntime(instance3, singletonCImpl.videoSidecarRuntimeProvider.get());
      return instance3;
    }

    /**
     * The auth field takes the concrete SupabaseAuthManager (id 7) and the feature runtime is the
     * shared LiveRuntimeManager (id 33). Of the four values injected here, only the people
     * repository is new for each injection.
     */
    private UnifiedCallActivity injectUnifiedCallActivity2(UnifiedCallActivity instance4) {
      UnifiedCallActivity_MembersInjector.injectRuntime(instance4, singletonCImpl.callsV2RuntimeProvider.get());
      UnifiedCallActivity_MembersInjector.injectAuth(instance4, singletonCImpl.supabaseAuthManagerProvider.get());
      UnifiedCallActivity_MembersInjector.injectFeatureRuntime(instance4, singletonCImpl.liveRuntimeManagerProvider.get());
      UnifiedCallActivity_MembersInjector.injectPeople(instance4, singletonCImpl.peopleRepository());
      return instance4;
    }

    /**
     * Injected with the video runtime only. The calls runtime reaches this activity only
     * indirectly, as the object VideoSidecarRuntime was constructed with.
     */
    private CommsVideoCallActivity injectCommsVideoCallActivity2(CommsVideoCallActivity instance5) {
      CommsVideoCallActivity_MembersInjector.injectVideoRuntime(instance5, singletonCImpl.videoSidecarRuntimeProvider.get());
      return instance5;
    }
  }

  /**
   * View model component: keeps one provider per view model type and builds the
   * map from each view model's class key to its provider for lookup at runtime.
   *
   * The view model component implementation and its switching provider, which creates each
   * view model by its numeric id.
   *
   * View model component scoped to one view model's lifetime. Anything read through it, such as
   * savedStateHandle, belongs to the single view model being created. Shared state is reached
   * through singletonCImpl instead.
   */
  private static final class ViewModelCImpl extends InRangeApplication_HiltComponents.ViewModelC {
    /**
     * Passed to each SwitchingProvider so that get() can read savedStateHandle and call the
     * helpers below, such as passcodeRecoveryVerifier(), on the component that owns the view
     * model.
     */
    private final ViewModelCImpl viewModelCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * The handle of the navigation entry or screen that owns the view model being built; the
     * view models that take it read their route arguments from it.
     */
    private final SavedStateHandle savedStateHandle;

    /**
     * Id 0. The provider fields, the ids set in initialize and the case labels in get() all follow
     * alphabetical order of class name. Adding a view model therefore means adding a field, an id,
     * a case and an entry in both getViewModelKeys and getHiltViewModelMap.
     */
    Provider<AlertsViewModel> alertsViewModelProvider;

    Provider<AppLockSettingsViewModel> appLockSettingsViewModelProvider;

    Provider<AppWallpaperViewModel> appWallpaperViewModelProvider;

    /**
     * Id 3. AuthViewModel is the only view model whose case calls passcodeRecoveryVerifier() and
     * temporaryLockRecoveryClient().
     */
    Provider<AuthViewModel> authViewModelProvider;

    Provider<CallsV2ViewModel> callsV2ViewModelProvider;

    Provider<ChannelsViewModel> channelsViewModelProvider;

    Provider<ChatAiViewModel> chatAiViewModelProvider;

    Provider<ChatLocationShareViewModel> chatLocationShareViewModelProvider;

    Provider<ChatTranslationViewModel> chatTranslationViewModelProvider;

    /**
     * Id 9. ChatViewModel has the largest constructor of the 49 view models, with 24 arguments,
     * one of which is a Lazy calls runtime rather than the runtime itself.
     */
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
     * Id 48, the last. SwitchingProvider.get() throws AssertionError for any id after it.
     */
    Provider<WaypointDrawerViewModel> waypointDrawerViewModelProvider;

    /**
     * The handle is stored in a final field before initialize runs, and view models read it only
     * later, inside get(). viewModelLifecycleParam is passed on to initialize, which does not use
     * it.
     */
    ViewModelCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        SavedStateHandle savedStateHandleParam, ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Built per view model, like the other unscoped helpers: each AuthViewModel gets its own
     * verifier and recovery client.
     */
    PasscodeRecoveryVerifier passcodeRecoveryVerifier() {
      // Both the client and the identity manager come from the singleton component.
      // localIdentityManager() builds a new LocalIdentityManager on each call, though, so the
      // verifier does not share that object with any other caller.
      return new PasscodeRecoveryVerifier(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.localIdentityManager());
    }

    /**
     * Built like the verifier: the shared Supabase client and auth manager plus a fresh
     * LocalIdentityManager. AuthViewModel (id 3) is its only caller.
     */
    TemporaryLockRecoveryClient temporaryLockRecoveryClient() {
      return new TemporaryLockRecoveryClient(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager());
    }

    /**
     * Wraps a fresh EmergencyRepository, which is itself a fresh ProdEmergencyRepository over the
     * emergency DAO. EmergencyViewModel (id 17) calls emergencyRepository() separately as well, so
     * it receives two distinct repository objects: one directly and one inside the use case.
     */
    EmergencyCheckInUseCase emergencyCheckInUseCase() {
      return new EmergencyCheckInUseCase(singletonCImpl.emergencyRepository());
    }

    /**
     * Assigns all 49 provider fields, one SwitchingProvider id each, in the order of the fields.
     * None of them is wrapped, so every get() builds a new view model; keeping one per screen is
     * the view model store's job.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.alertsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.appLockSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.appWallpaperViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.callsV2ViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.channelsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.chatAiViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.chatLocationShareViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.chatTranslationViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.chatVisibilityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.communitiesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.contactDevicesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.createGroupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.crossAppAlertDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.crossAppAlertsSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.devicesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.emergencyViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.feedbackViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.forceNewLockViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.groupDetailsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.groupTripLinkAccountViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.gymDatesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
      this.historyLinkViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
      this.homeSecurityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 24);
      this.homeTranslatorViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 25);
      this.homeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 26);
      this.homeWeatherViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 27);
      this.identityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 28);
      this.inRangeAccountViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 29);
      this.myDevicesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 30);
      this.panicSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 31);
      this.peopleViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 32);
      this.phoneContactsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 33);
      this.premiumHomeAppWidgetsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 34);
      this.privacyGestureEnrollmentViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 35);
      this.profileAvatarViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 36);
      this.profilePhotoActionsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 37);
      this.protectedChatEntryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 38);
      this.queueViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 39);
      this.runtimeUiViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 40);
      this.scanQrViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 41);
      this.securityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 42);
      this.sessionViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 43);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 44);
      this.shellBadgeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 45);
      this.updatesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 46);
      this.voiceMessageViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 47);
      this.waypointDrawerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 48);
    }

    /**
     * Rebuilt from the provider fields on every call. The raw Provider cast lets each typed
     * provider stand in for javax.inject.Provider<ViewModel>, which holds only because every case
     * in get() returns a ViewModel subclass. Keys come from the BindsModule names here and from
     * the KeyModule names in getViewModelKeys, and both name the same class.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // 49 entries, one per provider field. Looking up a class that is not listed returns null
      // from the map, and a duplicate key would make build() throw IllegalArgumentException.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(49).put(AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) alertsViewModelProvider)).put(AppLockSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) appLockSettingsViewModelProvider)).put(AppWallpaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) appWallpaperViewModelProvider)).put(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) authViewModelProvider)).put(CallsV2ViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callsV2ViewModelProvider)).put(ChannelsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) channelsViewModelProvider)).put(ChatAiViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatAiViewModelProvider)).put(ChatLocationShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatLocationShareViewModelProvider)).put(ChatTranslationViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatTranslationViewModelProvider)).put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider)).put(ChatVisibilityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatVisibilityViewModelProvider)).put(CommunitiesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) communitiesViewModelProvider)).put(ContactDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) contactDevicesViewModelProvider)).put(CreateGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) createGroupViewModelProvider)).put(CrossAppAlertDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) crossAppAlertDetailViewModelProvider)).put(CrossAppAlertsSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) crossAppAlertsSettingsViewModelProvider)).put(DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) devicesViewModelProvider)).put(EmergencyViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) emergencyViewModelProvider)).put(FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) feedbackViewModelProvider)).put(ForceNewLockViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) forceNewLockViewModelProvider)).put(GroupDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupDetailsViewModelProvider)).put(GroupTripLinkAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupTripLinkAccountViewModelProvider)).put(GymDatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) gymDatesViewModelProvider)).put(HistoryLinkViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) historyLinkViewModelProvider)).put(HomeSecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeSecurityViewModelProvider)).put(HomeTranslatorViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeTranslatorViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(HomeWeatherViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeWeatherViewModelProvider)).put(IdentityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) identityViewModelProvider)).put(InRangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) inRangeAccountViewModelProvider)).put(MyDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) myDevicesViewModelProvider)).put(PanicSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) panicSettingsViewModelProvider)).put(PeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) peopleViewModelProvider)).put(PhoneContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) phoneContactsViewModelProvider)).put(PremiumHomeAppWidgetsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) premiumHomeAppWidgetsViewModelProvider)).put(PrivacyGestureEnrollmentViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) privacyGestureEnrollmentViewModelProvider)).put(ProfileAvatarViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileAvatarViewModelProvider)).put(ProfilePhotoActionsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profilePhotoActionsViewModelProvider)).put(ProtectedChatEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) protectedChatEntryViewModelProvider)).put(QueueViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) queueViewModelProvider)).put(RuntimeUiViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) runtimeUiViewModelProvider)).put(ScanQrViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) scanQrViewModelProvider)).put(SecurityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) securityViewModelProvider)).put(SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) sessionViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(ShellBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) shellBadgeViewModelProvider)).put(UpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) updatesViewModelProvider)).put(VoiceMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) voiceMessageViewModelProvider)).put(WaypointDrawerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) waypointDrawerViewModelProvider)).build());
    }

    /**
     * One provider class for all 49 view models. The id chosen in initialize selects a case, and
     * that case calls the view model's constructor with singleton bindings, per-call helpers and,
     * for some, this component's savedStateHandle. There is no caching wrapper, so repeated calls
     * produce separate objects.
     */
    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed per instance; 0 to 48 are valid and match the case labels one for one.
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
       * The unchecked cast trusts that the id matches T as paired in initialize. Because of
       * erasure, a wrong pairing would not fail inside get(); it would fail where the caller first
       * uses the result as its expected type.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          // Receives four DAOs directly as well as the remote messaging repository. Each DAO comes
          // from a separate module call on the one cached database, while the call history and app
          // update managers are shared singletons (ids 54 and 41).
          case 0: // com.evterio.comm.feature.alerts.AlertsViewModel 
          return (T) new AlertsViewModel(singletonCImpl.channelDao(), singletonCImpl.contactDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.appUpdateManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // settingsProvider yields the shared SettingsRepository (id 15), but
          // securePasscodeStore() creates a new store for this view model alone.
          case 1: // com.evterio.comm.feature.settings.AppLockSettingsViewModel 
          return (T) new AppLockSettingsViewModel(singletonCImpl.settingsProvider.get(), singletonCImpl.securePasscodeStore());

          case 2: // com.evterio.comm.feature.settings.AppWallpaperViewModel 
          return (T) new AppWallpaperViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Five arguments: the shared auth repository (id 47) and settings, plus a fresh passcode
          // store, verifier and recovery client built only for this view model.
          case 3: // com.evterio.comm.feature.auth.AuthViewModel 
          return (T) new AuthViewModel(singletonCImpl.authProvider.get(), singletonCImpl.securePasscodeStore(), viewModelCImpl.passcodeRecoveryVerifier(), viewModelCImpl.temporaryLockRecoveryClient(), singletonCImpl.settingsProvider.get());

          // Unlike ChatViewModel, this view model receives the calls runtime itself, so creating
          // it builds CallsV2Runtime and its identity provider (id 51) if neither exists yet.
          case 4: // com.evterio.comm.feature.call.CallsV2ViewModel 
          return (T) new CallsV2ViewModel(singletonCImpl.peopleRepository(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.callsOnDemandSupportProvider.get());

          // Ten arguments. channelRepository(), peopleRepository() and messageRepository() each
          // assemble a new repository chain per call, so this view model shares none of those
          // wrapper objects with other view models, only the singletons beneath them.
          case 5: // com.evterio.comm.feature.channels.ChannelsViewModel 
          return (T) new ChannelsViewModel(singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.messageRepository(), singletonCImpl.messageDao());

          // The AI client is the cached instance (id 59), built from the Supabase client and auth
          // manager.
          case 6: // com.evterio.comm.feature.chat.ChatAiViewModel 
          return (T) new ChatAiViewModel(singletonCImpl.chatAiClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reads its arguments from this component's savedStateHandle, the handle supplied to the
          // view model builder for this one view model.
          case 7: // com.evterio.comm.feature.chat.ChatLocationShareViewModel 
          return (T) new ChatLocationShareViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.messageRepository(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 8: // com.evterio.comm.feature.chat.ChatTranslationViewModel 
          return (T) new ChatTranslationViewModel(singletonCImpl.chatTranslationClientProvider.get(), singletonCImpl.liveRuntimeManagerProvider.get(), singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // DoubleCheck.lazy wraps the singleton provider, so constructing this view model does
          // not construct CallsV2Runtime. The runtime is built, or taken from its cache, on the
          // first Lazy.get(), and later calls on the same Lazy return that instance.
          case 9: // com.evterio.comm.feature.chat.ChatViewModel 
          return (T) new ChatViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.channelRepository(), singletonCImpl.messageRepository(), singletonCImpl.peopleRepository(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.attachmentRepositoryProvider.get(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.protectedChannelSessionProvider.get(), singletonCImpl.securePasscodeStore(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.privacyGestureStoreProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get(), singletonCImpl.callRemoteDataSource(), singletonCImpl.presenceManagerProvider.get(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.messageReactionsRepositoryProvider.get(), DoubleCheck.lazy(singletonCImpl.callsV2RuntimeProvider), singletonCImpl.callsOnDemandSupportProvider.get(), singletonCImpl.roamTripInvitesRepositoryProvider.get(), singletonCImpl.contactSosChatRepositoryProvider.get(), singletonCImpl.liveRuntimeManagerProvider.get());

          // Three arguments: the handle, a new message repository chain and the shared
          // notification center (id 12).
          case 10: // com.evterio.comm.feature.chat.ChatVisibilityViewModel 
          return (T) new ChatVisibilityViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.messageRepository(), singletonCImpl.anonIncogNotificationCenterProvider.get());

          // The two remotes are cached singletons (ids 66 and 67). The channel, people and remote
          // messaging repositories are obtained through per-call helpers.
          case 11: // com.evterio.comm.feature.communities.CommunitiesViewModel 
          return (T) new CommunitiesViewModel(singletonCImpl.communityManagementRemoteProvider.get(), singletonCImpl.groupCommunityAvatarRemoteProvider.get(), singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.remoteMessagingRepository());

          // deviceManagementRepository() wraps the cached SupabaseDeviceManagementRepository (id
          // 68), so only the interface wrapper call repeats for each view model.
          case 12: // com.evterio.comm.feature.home.ContactDevicesViewModel 
          return (T) new ContactDevicesViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.deviceManagementRepository());

          // Shares CommunityManagementRemote (id 66) with CommunitiesViewModel, while its channel
          // and people repositories are its own.
          case 13: // com.evterio.comm.feature.channels.CreateGroupViewModel 
          return (T) new CreateGroupViewModel(singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.communityManagementRemoteProvider.get(), singletonCImpl.remoteMessagingRepository());

          // The saved state handle comes from this component; the client and context are
          // process-wide.
          case 14: // com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel 
          return (T) new CrossAppAlertDetailViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel 
          return (T) new CrossAppAlertsSettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // deviceRepository() builds a new ProdDeviceRepository over the trusted device DAO on
          // each call. This differs from deviceManagementRepository() in case 12, which wraps a
          // cached object.
          case 16: // com.evterio.comm.feature.home.DevicesViewModel 
          return (T) new DevicesViewModel(singletonCImpl.deviceRepository());

          case 17: // com.evterio.comm.feature.emergency.EmergencyViewModel 
          return (T) new EmergencyViewModel(singletonCImpl.emergencyRepository(), viewModelCImpl.emergencyCheckInUseCase(), singletonCImpl.supabaseClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // com.evterio.comm.feature.settings.FeedbackViewModel 
          // Receives the same SafeDiagnostics instance (id 9) that the services and the
          // application use.
          return (T) new FeedbackViewModel(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.remoteMessagingRepository());

          // Three arguments: a fresh passcode store, shared settings and the shared auth
          // repository.
          case 19: // com.evterio.comm.feature.auth.ForceNewLockViewModel 
          return (T) new ForceNewLockViewModel(singletonCImpl.securePasscodeStore(), singletonCImpl.settingsProvider.get(), singletonCImpl.authProvider.get());

          // GroupManagementRemote (id 64) is the same cached object that
          // MessageReactionsRepository (id 63) was built with.
          case 20: // com.evterio.comm.feature.channels.GroupDetailsViewModel 
          return (T) new GroupDetailsViewModel(singletonCImpl.channelRepository(), singletonCImpl.peopleRepository(), singletonCImpl.groupManagementRemoteProvider.get(), singletonCImpl.groupCommunityAvatarRemoteProvider.get(), singletonCImpl.remoteMessagingRepository());

          // Takes only the auth manager, the same single dependency as InRangeAccountViewModel (id
          // 29).
          case 21: // com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel 
          return (T) new GroupTripLinkAccountViewModel(singletonCImpl.supabaseAuthManagerProvider.get());

          // Combines the client with four per-call helpers: people, channel and message
          // repositories and a new LocalIdentityManager.
          case 22: // com.evterio.comm.feature.gymdates.GymDatesViewModel 
          return (T) new GymDatesViewModel(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.peopleRepository(), singletonCImpl.channelRepository(), singletonCImpl.messageRepository(), singletonCImpl.localIdentityManager());

          // The history link remote (id 69) is cached and carries the shared
          // DeviceEncryptionManager.
          case 23: // com.evterio.comm.feature.settings.HistoryLinkViewModel 
          return (T) new HistoryLinkViewModel(singletonCImpl.historyLinkRemoteProvider.get());

          // Needs only the auth repository (id 47); creating it builds ProdAuthRepository the
          // first time if nothing has yet.
          case 24: // com.evterio.comm.feature.home.HomeSecurityViewModel 
          return (T) new HomeSecurityViewModel(singletonCImpl.authProvider.get());

          // Shares the translation client (id 60) with ChatTranslationViewModel.
          case 25: // com.evterio.comm.feature.home.HomeTranslatorViewModel 
          return (T) new HomeTranslatorViewModel(singletonCImpl.chatTranslationClientProvider.get());

          // Eleven arguments that mix repositories with raw channel, pairing request, outbox and
          // message DAOs. The DAOs come from separate module calls on the one cached database.
          case 26: // com.evterio.comm.feature.home.HomeViewModel 
          return (T) new HomeViewModel(singletonCImpl.channelRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.channelDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.messageDao(), singletonCImpl.appUpdateManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Only the application context is injected.
          case 27: // com.evterio.comm.feature.home.HomeWeatherViewModel 
          return (T) new HomeWeatherViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Ten arguments. Among them are the cached pairing codec (id 30), the profile photo
          // store (id 70) and a new passcode store and identity manager.
          case 28: // com.evterio.comm.feature.home.IdentityViewModel 
          return (T) new IdentityViewModel(singletonCImpl.localIdentityManager(), singletonCImpl.pairingPayloadCodecProvider.get(), singletonCImpl.identityPairingRemoteDataSource(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.profilePhotoStoreProvider.get(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.callRemoteDataSource(), singletonCImpl.securePasscodeStore());

          case 29: // com.evterio.comm.feature.auth.InRangeAccountViewModel 
          return (T) new InRangeAccountViewModel(singletonCImpl.supabaseAuthManagerProvider.get());

          // Pairs the wrapper around the cached device management repository with a new identity
          // manager.
          case 30: // com.evterio.comm.feature.home.MyDevicesViewModel 
          return (T) new MyDevicesViewModel(singletonCImpl.deviceManagementRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.remoteMessagingRepository());

          // The people repository is new for each view model; the context is process-wide.
          case 31: // com.evterio.comm.feature.settings.PanicSettingsViewModel 
          return (T) new PanicSettingsViewModel(singletonCImpl.peopleRepository(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Nine arguments. The identity pairing and call remote sources wrap cached singletons
          // (ids 52 and 62).
          case 32: // com.evterio.comm.feature.people.PeopleViewModel 
          return (T) new PeopleViewModel(singletonCImpl.peopleRepository(), singletonCImpl.channelRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.identityPairingRemoteDataSource(), singletonCImpl.callRemoteDataSource(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.settingsProvider.get(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.supabaseClientProvider.get());

          // The context comes first in this constructor, followed by the client and the identity
          // pairing remote.
          case 33: // com.evterio.comm.feature.people.PhoneContactsViewModel 
          return (T) new PhoneContactsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.identityPairingRemoteDataSource());

          // deviceEncryptionProvider yields the cached DeviceEncryptionManager (id 19). It is
          // built over the same RealMessageCryptoManager (id 4) that CryptoManager (id 3) is built
          // from.
          case 34: // com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel 
          return (T) new PremiumHomeAppWidgetsViewModel(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.deviceEncryptionProvider.get());

          // Reads the handle from this component and shares PrivacyGestureStore (id 61) with
          // ChatViewModel.
          case 35: // com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel 
          return (T) new PrivacyGestureEnrollmentViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.privacyGestureStoreProvider.get(), singletonCImpl.securePasscodeStore(), singletonCImpl.settingsProvider.get(), singletonCImpl.externalActivityGuardProvider.get());

          // Resolver, photo store and auth manager are all cached singletons (ids 71, 70 and 7).
          case 36: // com.evterio.comm.core.profile.ProfileAvatarViewModel 
          return (T) new ProfileAvatarViewModel(singletonCImpl.profileAvatarResolverProvider.get(), singletonCImpl.profilePhotoStoreProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 37: // com.evterio.comm.feature.home.ProfilePhotoActionsViewModel 
          // Its only dependency is the shared profile photo store, the same object
          // ProfileAvatarViewModel receives.
          return (T) new ProfilePhotoActionsViewModel(singletonCImpl.profilePhotoStoreProvider.get());

          // Receives the cached ProtectedChannelSession (id 48). ChatViewModel and
          // ProdAuthRepository receive that same object, so all three hold one instance.
          case 38: // com.evterio.comm.feature.chat.ProtectedChatEntryViewModel 
          return (T) new ProtectedChatEntryViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.protectedChannelSessionProvider.get());

          // Uses the outbox DAO directly alongside a new message repository chain.
          case 39: // com.evterio.comm.feature.home.QueueViewModel 
          return (T) new QueueViewModel(singletonCImpl.outboxMessageDao(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.messageRepository());

          // Its only dependency is the shared LiveRuntimeManager (id 33).
          case 40: // com.evterio.comm.core.runtime.RuntimeUiViewModel 
          return (T) new RuntimeUiViewModel(singletonCImpl.liveRuntimeManagerProvider.get());

          // The pairing codec and the external activity guard are shared singletons, while the
          // people repository is new.
          case 41: // com.evterio.comm.feature.people.ScanQrViewModel 
          return (T) new ScanQrViewModel(singletonCImpl.peopleRepository(), singletonCImpl.pairingPayloadCodecProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.externalActivityGuardProvider.get());

          // The AndroidKeystoreManager is created inline with new, so the graph neither provides
          // nor shares it. localIdentityManager() also builds its own keystore manager inside a
          // new LocalIdentityManager.
          case 42: // com.evterio.comm.feature.home.SecurityViewModel 
          return (T) new SecurityViewModel(singletonCImpl.localIdentityManager(), singletonCImpl.settingsProvider.get(), singletonCImpl.remoteMessagingRepository(), new AndroidKeystoreManager());

          // The HomePagePreference (id 72) here is the same cached object that SettingsViewModel
          // and ShellBadgeViewModel receive.
          case 43: // com.evterio.comm.core.navigation.SessionViewModel 
          return (T) new SessionViewModel(singletonCImpl.authProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.securePasscodeStore(), singletonCImpl.homePagePreferenceProvider.get());

          // Thirteen arguments. They include the push token registrar (id 34), the push health
          // probe (id 45) and PushRuntimeState (id 35), and the probe and registrar were both
          // constructed with that same runtime state.
          case 44: // com.evterio.comm.feature.settings.SettingsViewModel 
          return (T) new SettingsViewModel(singletonCImpl.settingsProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.outboxMessageDao(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.presenceManagerProvider.get(), singletonCImpl.appUpdateManagerProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.commsPushTokenRegistrarProvider.get(), singletonCImpl.commsPushHealthProbeProvider.get(), singletonCImpl.pushRuntimeStateProvider.get(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.homePagePreferenceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Eight arguments, mostly DAOs and shared remote state.
          case 45: // com.evterio.comm.core.navigation.ShellBadgeViewModel 
          return (T) new ShellBadgeViewModel(singletonCImpl.channelDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.remoteMessagingRepository(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.homePagePreferenceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reads the handle from this component. The people repository and identity manager are
          // new objects.
          case 46: // com.evterio.comm.feature.updates.UpdatesViewModel 
          return (T) new UpdatesViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.supabaseClientProvider.get(), singletonCImpl.peopleRepository(), singletonCImpl.localIdentityManager(), singletonCImpl.externalActivityGuardProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Takes CallsV2Runtime directly, so creating this view model builds the calls runtime if
          // it does not exist yet.
          case 47: // com.evterio.comm.feature.chat.voice.VoiceMessageViewModel 
          return (T) new VoiceMessageViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.attachmentRepositoryProvider.get(), singletonCImpl.callsV2RuntimeProvider.get());

          // Shares ChatPreferencesStore (id 13) with the chat view models and the notification
          // center.
          case 48: // com.evterio.comm.feature.waypoints.WaypointDrawerViewModel 
          return (T) new WaypointDrawerViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.messageRepository(), singletonCImpl.chatPreferencesStoreProvider.get());

          // Any id outside 0 to 48 throws an AssertionError that carries the id. initialize
          // assigns only ids in that range.
          default: throw new AssertionError(id);
        }
      }
    }

    /**
     * Returns an empty map, so no view model here is created through an assisted factory and every
     * lookup goes through getHiltViewModelMap.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }
  }

  /**
   * Retained component: outlives configuration changes of the activity it serves. It holds only
   * the retained lifecycle and builds the activity components below it.
   */
  private static final class ActivityRetainedCImpl extends InRangeApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Assigned once in initialize. getActivityRetainedLifecycle returns the cached value it holds.
     */
    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    /**
     * savedStateHandleHolderParam is passed only to initialize, which does not read it.
     */
    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    /**
     * DoubleCheck keeps one lifecycle per retained component, so every caller registers its
     * cleared listeners on the same object.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    /**
     * Each activity component built from the returned builder has this retained component as its
     * parent and therefore shares its one ActivityRetainedLifecycle.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * The first call creates the lifecycle object, and later calls on the same component return
     * that same object.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * A single-case provider: id 0 is the only valid value and yields the lifecycle from Hilt's
     * lifecycle module; any other id throws AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle
          // The module call does no caching of its own; caching comes from the DoubleCheck wrapper
          // set up in initialize.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service component: a child of the singleton component only, so the services it injects see
   * singleton bindings and nothing scoped to an activity.
   */
  private static final class ServiceCImpl extends InRangeApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;

    }

    /**
     * The five public inject methods forward to private helpers. Each helper sets the service's
     * fields from singleton bindings and returns the same instance.
     */
    @Override
    public void injectActiveCallMicrophoneService(
        ActiveCallMicrophoneService activeCallMicrophoneService) {
      injectActiveCallMicrophoneService2(activeCallMicrophoneService);
    }

    @Override
    public void injectIncomingCallLifecycleService(
        IncomingCallLifecycleService incomingCallLifecycleService) {
      injectIncomingCallLifecycleService2(incomingCallLifecycleService);
    }

    @Override
    public void injectCommsContinuityService(CommsContinuityService commsContinuityService) {
      injectCommsContinuityService2(commsContinuityService);
    }

    @Override
    public void injectAnonIncogFirebaseMessagingService(
        AnonIncogFirebaseMessagingService anonIncogFirebaseMessagingService) {
      injectAnonIncogFirebaseMessagingService2(anonIncogFirebaseMessagingService);
    }

    @Override
    public void injectLiveLocationShareService(LiveLocationShareService liveLocationShareService) {
      injectLiveLocationShareService2(liveLocationShareService);
    }

    /**
     * Two fields: the shared calls runtime (id 50) and diagnostics (id 9).
     */
    private ActiveCallMicrophoneService injectActiveCallMicrophoneService2(
        ActiveCallMicrophoneService instance) {
      ActiveCallMicrophoneService_MembersInjector.injectRuntime(instance, singletonCImpl.callsV2RuntimeProvider.get());
      ActiveCallMicrophoneService_MembersInjector.injectDiagnostics(instance, singletonCImpl.safeDiagnosticsProvider.get());
      return instance;
    }

    /**
     * Six fields. localIdentityManager() builds the only new object; the other five are cached
     * singletons shared with the activities.
     */
    private IncomingCallLifecycleService injectIncomingCallLifecycleService2(
        IncomingCallLifecycleService instance2) {
      IncomingCallLifecycleService_MembersInjector.injectRuntime(instance2, singletonCImpl.callsV2RuntimeProvider.get());
      IncomingCallLifecycleService_MembersInjector.injectVideoRuntime(instance2, singletonCImpl.videoSidecarRuntimeProvider.get());
      IncomingCallLifecycleService_MembersInjector.injectAuth(instance2, singletonCImpl.supabaseAuthManagerProvider.get());
      IncomingCallLifecycleService_MembersInjector.injectIdentity(instance2, singletonCImpl.localIdentityManager());
      IncomingCallLifecycleService_MembersInjector.injectDiagnostics(instance2, singletonCImpl.safeDiagnosticsProvider.get());
      IncomingCallLifecycleService_MembersInjector.injectSettings(instance2, singletonCImpl.settingsProvider.get());
      return instance2;
    }

    /**
     * The delivery capability registrar (singleton id 73) is read only here.
     */
    private CommsContinuityService injectCommsContinuityService2(CommsContinuityService instance3) {
      CommsContinuityService_MembersInjector.injectAuth(instance3, singletonCImpl.supabaseAuthManagerProvider.get());
      CommsContinuityService_MembersInjector.injectBootstrapper(instance3, singletonCImpl.supabaseBootstrapperProvider.get());
      CommsContinuityService_MembersInjector.injectCapabilities(instance3, singletonCImpl.commsDeliveryCapabilityRegistrarProvider.get());
      CommsContinuityService_MembersInjector.injectDiagnostics(instance3, singletonCImpl.safeDiagnosticsProvider.get());
      return instance3;
    }

    /**
     * The incoming call wake coordinator (singleton id 74) is read only here.
     */
    private AnonIncogFirebaseMessagingService injectAnonIncogFirebaseMessagingService2(
        AnonIncogFirebaseMessagingService instance4) {
      AnonIncogFirebaseMessagingService_MembersInjector.injectRegistrar(instance4, singletonCImpl.commsPushTokenRegistrarProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectDiagnostics(instance4, singletonCImpl.safeDiagnosticsProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectRuntime(instance4, singletonCImpl.pushRuntimeStateProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectReceipts(instance4, singletonCImpl.pushReceiptAcknowledgerProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectWakeNotifications(instance4, singletonCImpl.pushWakeNotificationPosterProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectNotifications(instance4, singletonCImpl.anonIncogNotificationCenterProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectIncomingCalls(instance4, singletonCImpl.incomingCallWakeCoordinatorProvider.get());
      AnonIncogFirebaseMessagingService_MembersInjector.injectCallsOnDemandSupport(instance4, singletonCImpl.callsOnDemandSupportProvider.get());
      // messageRemoteDataSource() wraps the cached SupabaseMessageRemoteDataSource (id 18), and
      // messageDao() obtains its DAO from the shared database (id 2). Neither call builds a new
      // data source for this service.
      AnonIncogFirebaseMessagingService_MembersInjector.injectMessages(instance4, singletonCImpl.messageRemoteDataSource());
      AnonIncogFirebaseMessagingService_MembersInjector.injectMessageDao(instance4, singletonCImpl.messageDao());
      AnonIncogFirebaseMessagingService_MembersInjector.injectAuth(instance4, singletonCImpl.supabaseAuthManagerProvider.get());
      return instance4;
    }

    /**
     * messageRepository() has no scope, so the service gets its own ProdMessageRepository wrapped
     * in VisibilityAwareMessageRepository. The stores and scheduler beneath it are still shared
     * singletons.
     */
    private LiveLocationShareService injectLiveLocationShareService2(
        LiveLocationShareService instance5) {
      LiveLocationShareService_MembersInjector.injectMessages(instance5, singletonCImpl.messageRepository());
      return instance5;
    }
  }

  /**
   * Root component for the application lifetime. It owns the application context module and the
   * singleton providers that every child component reaches through its singletonCImpl reference.
   *
   * The component implementation. It keeps one Provider field per shared binding, plus helper
   * methods such as messageDao() that build the remaining dependencies. SwitchingProvider reads
   * both at get() time.
   */
  private static final class SingletonCImpl extends InRangeApplication_HiltComponents.SingletonC {
    /**
     * Read on each call through ApplicationContextModule_ProvideContextFactory.provideContext.
     * Every binding that takes a Context gets it from this one module.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self-reference handed to child builders and components, so every child resolves singleton
     * bindings through this one instance.
     *
     * Handed to every SwitchingProvider so that it can read this component's fields when it is
     * first asked for a value.
     *
     * Handed to every provider and child builder so they reach these fields through one reference.
     * Child components therefore resolve the same singleton instances rather than building their
     * own.
     *
     * This self-reference is what SwitchingProvider holds. Every provider therefore resolves its
     * dependencies against this one instance, so all providers see the same set of fields.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * These fields are package-private and not final because they are assigned after construction,
     * by the initialize steps rather than in field initializers.
     *
     * These fields are not final and have no initialiser, so they are assigned after construction.
     * get() dereferences them on every call, so any provider used before its field is set throws a
     * NullPointerException.
     */
    Provider<InRangeDatabase> databaseProvider;

    /**
     * Id 19. It is built from realMessageCryptoManagerProvider, the same cached object that
     * cryptoProvider (id 3) is built from.
     */
    Provider<DeviceEncryptionManager> deviceEncryptionProvider;

    /**
     * Id 5. The module creates it with no arguments, and it is cached for the life of the
     * component. The remote data sources, clients and many view models share this one client.
     */
    Provider<SupabaseClient> supabaseClientProvider;

    /**
     * Id 44. The same instance reaches SupabaseBootstrapper, ProdMessageRepository and the chat
     * view models.
     */
    Provider<MultiDeviceChatSyncRepository> multiDeviceChatSyncRepositoryProvider;

    /**
     * Id 9. It has a single dependency, the context, so it can be built before any remote binding.
     */
    Provider<SafeDiagnostics> safeDiagnosticsProvider;

    /**
     * Id 8. It has no constructor arguments and is shared by the auth manager, the messaging
     * repository and the realtime manager.
     */
    Provider<SupabaseConfigurationValidator> supabaseConfigurationValidatorProvider;

    Provider<LiveRuntimeManager> liveRuntimeManagerProvider;

    /**
     * Id 25. It is the object behind every remoteMessagingRepository() call and is also the first
     * argument of SupabaseBootstrapper (id 43).
     */
    Provider<SupabaseMessagingRepository> supabaseMessagingRepositoryProvider;

    Provider<SupabaseCallDataSource> supabaseCallDataSourceProvider;

    /**
     * Id 7. It depends on the client, the configuration validator (id 8) and diagnostics (id 9),
     * and many remote bindings take it as an argument.
     */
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

    /**
     * Id 18. Its wrapper helper, messageRemoteDataSource(), is called by several singletons,
     * workers, the messaging service and ChatViewModel.
     */
    Provider<SupabaseMessageRemoteDataSource> supabaseMessageRemoteDataSourceProvider;

    /**
     * Id 43. Both MainActivity and the application receive this one cached instance.
     */
    Provider<SupabaseBootstrapper> supabaseBootstrapperProvider;

    /**
     * Id 3. The CryptoManager interface is produced from the cached RealMessageCryptoManager (id
     * 4).
     */
    Provider<CryptoManager> cryptoProvider;

    /**
     * Id 4. This one RealMessageCryptoManager sits behind both cryptoProvider and
     * deviceEncryptionProvider.
     */
    Provider<RealMessageCryptoManager> realMessageCryptoManagerProvider;

    /**
     * Id 11. Like the other seven worker factory fields, it is wrapped in SingleCheck rather than
     * DoubleCheck.
     */
    Provider<DisappearingMessageWorker_AssistedFactory> disappearingMessageWorker_AssistedFactoryProvider;

    /**
     * Id 16. ProdMessageRepository, the message data source and the disappearing message worker
     * all receive this same scheduler.
     */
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

    /**
     * Id 15. It wraps the result of dataStoreSettingsRepository(), and because the provider
     * caches, only one DataStoreSettingsRepository is built through it.
     */
    Provider<SettingsRepository> settingsProvider;

    /**
     * Id 35. It is shared by the token registrar, the health probe, the push sync worker, the
     * messaging service and the application.
     */
    Provider<PushRuntimeState> pushRuntimeStateProvider;

    Provider<PushWakeNotificationPoster> pushWakeNotificationPosterProvider;

    Provider<PushReceiptAcknowledger> pushReceiptAcknowledgerProvider;

    Provider<ContactSosWakeWorker_AssistedFactory> contactSosWakeWorker_AssistedFactoryProvider;

    /**
     * Id 47, the one case in the switch with no type label. It yields the AuthRepository made from
     * prodAuthRepository().
     */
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

    /**
     * Id 42. It has no arguments and is shared by the app update manager, the calls foreground
     * bridge and several view models.
     */
    Provider<ExternalActivityGuard> externalActivityGuardProvider;

    Provider<AppUpdateManager> appUpdateManagerProvider;

    Provider<UpdateCheckWorker_AssistedFactory> updateCheckWorker_AssistedFactoryProvider;

    Provider<RuntimeDiagnosticUploader> runtimeDiagnosticUploaderProvider;

    Provider<VideoSidecarRuntime> videoSidecarRuntimeProvider;

    Provider<CommsDeliveryCapabilityRegistrar> commsDeliveryCapabilityRegistrarProvider;

    Provider<CallFeedbackAudio> callFeedbackAudioProvider;

    Provider<PairingPayloadCodec> pairingPayloadCodecProvider;

    /**
     * Id 51. The field is a Provider of the class CommsCallIdentityProvider, so get() returns the
     * identity object itself, which is built from the auth manager and a new LocalIdentityManager.
     */
    Provider<CommsCallIdentityProvider> commsCallIdentityProvider;

    Provider<ProtectedChannelSession> protectedChannelSessionProvider;

    /**
     * Id 50. The video runtime, the foreground bridge, the integration adapter and the feedback
     * audio are each built with this one runtime.
     */
    Provider<CallsV2Runtime> callsV2RuntimeProvider;

    /**
     * Id 56. Only CallsOnDemandSupport reads it, and only through a DoubleCheck.lazy wrapper.
     */
    Provider<CallsV2ForegroundBridge> callsV2ForegroundBridgeProvider;

    Provider<CallsOnDemandSupport> callsOnDemandSupportProvider;

    /**
     * Id 57. Like the foreground bridge and the feedback audio, it is read only through a Lazy
     * inside CallsOnDemandSupport (id 55).
     */
    Provider<CallsIntegrationAdapter> callsIntegrationAdapterProvider;

    /**
     * Id 54. It is shared by the calls integration adapter, several view models and the alerts and
     * badge screens.
     */
    Provider<CallHistoryRepository> callHistoryRepositoryProvider;

    /**
     * Id 12. The notification center has eleven constructor dependencies and is reached by
     * workers, services, singletons and view models alike.
     */
    Provider<AnonIncogNotificationCenter> anonIncogNotificationCenterProvider;

    Provider<IncomingCallWakeCoordinator> incomingCallWakeCoordinatorProvider;

    /**
     * Id 45. Its only dependency is PushRuntimeState.
     */
    Provider<CommsPushHealthProbe> commsPushHealthProbeProvider;

    /**
     * Assigns all provider fields across three initialize steps run in this order. None of them
     * calls get(), so the order of assignments inside them does not matter; what matters is that
     * all three finish before the component is used.
     */
    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * No scope: every call asks the module for the DAO from the cached database (id 2). The
     * database object is therefore built on the first DAO request, not when the component is
     * constructed.
     */
    MessageDao messageDao() {
      return DependencyModule_MessagesFactory.messages(databaseProvider.get());
    }

    MessageAttachmentDao messageAttachmentDao() {
      return DependencyModule_AttachmentsFactory.attachments(databaseProvider.get());
    }

    /**
     * The DAO helpers share one shape and differ only in which DependencyModule method they call
     * on the shared database.
     */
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
     * Builds a new DataStoreSettingsRepository on every call. Case 15 is its only caller, and that
     * result is cached by settingsProvider.
     */
    DataStoreSettingsRepository dataStoreSettingsRepository() {
      return new DataStoreSettingsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    TrustedDeviceDao trustedDeviceDao() {
      return DependencyModule_TrustedDevicesFactory.trustedDevices(databaseProvider.get());
    }

    /**
     * Not cached: each call creates a LocalIdentityManager and a new AndroidKeystoreManager, yet
     * passes the shared DeviceEncryptionManager (id 19). Many identity managers can exist while
     * the encryption manager beneath them is one object. Singletons such as the message data
     * source (id 18) and the push token registrar (id 34) each receive their own instance.
     */
    LocalIdentityManager localIdentityManager() {
      return new LocalIdentityManager(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), localIdentityDao(), trustedDeviceDao(), new AndroidKeystoreManager(), deviceEncryptionProvider.get());
    }

    ChannelMemberDao channelMemberDao() {
      return DependencyModule_MembersFactory.members(databaseProvider.get());
    }

    /**
     * The remote data source helpers all follow one shape: fetch the cached concrete Supabase
     * class and pass it through a SupabaseModule method that yields the domain interface type.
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

    PairingRequestDao pairingRequestDao() {
      return DependencyModule_PairingRequestsFactory.pairingRequests(databaseProvider.get());
    }

    PairingRemoteDataSource pairingRemoteDataSource() {
      return SupabaseModule_PairingRemoteFactory.pairingRemote(supabasePairingRemoteDataSourceProvider.get());
    }

    /**
     * Used by MainActivity, the application, SupabaseMessagingRepository (id 25) and
     * SupabaseBootstrapper (id 43). All four go through the cached
     * SupabaseRealtimeConnectionManager (id 31).
     */
    RealtimeConnectionManager realtimeConnectionManager() {
      return SupabaseModule_RealtimeManagerFactory.realtimeManager(supabaseRealtimeConnectionManagerProvider.get());
    }

    /**
     * Many view models and the outbox worker take this interface, and the object passed into the
     * module method is always the cached SupabaseMessagingRepository (id 25).
     */
    RemoteMessagingRepository remoteMessagingRepository() {
      return RealRepositoryModule_RemoteFactory.remote(supabaseMessagingRepositoryProvider.get());
    }

    // Maps each worker's class name to the provider of its assisted factory.
    Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOf() {
      // Keys are literal fully qualified class names. HiltWorkerFactory matches them against the
      // worker class name WorkManager asks it to create, so renaming or moving a worker class
      // without updating its string here leaves that worker without its assisted factory. There
      // are eight entries, one per worker factory field.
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
     * No scope: each call builds a new map and a new factory. The application receives one at
     * injection time.
     */
    HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOf());
    }

    /**
     * Creates a new SecurePasscodeStore from the application context on each call.
     * ProdAuthRepository and seven view model cases each receive their own object.
     */
    SecurePasscodeStore securePasscodeStore() {
      return new SecurePasscodeStore(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Case 47 is its only caller, and authProvider caches that result, so one ProdAuthRepository
     * backs the AuthRepository binding.
     */
    ProdAuthRepository prodAuthRepository() {
      return new ProdAuthRepository(securePasscodeStore(), protectedChannelSessionProvider.get());
    }

    /**
     * Wraps the cached SupabaseIdentityPairingDataSource (id 52). IdentityViewModel,
     * PeopleViewModel, PhoneContactsViewModel and every ProdPeopleRepository go through it.
     */
    IdentityPairingRemoteDataSource identityPairingRemoteDataSource() {
      return SupabaseModule_IdentityPairingFactory.identityPairing(supabaseIdentityPairingDataSourceProvider.get());
    }

    /**
     * Assembled from three DAOs, four remote data sources and the shared pairing codec (id 30).
     * None of it is cached, so each call yields a new repository over shared singletons.
     */
    ProdPeopleRepository prodPeopleRepository() {
      return new ProdPeopleRepository(contactDao(), channelDao(), pairingRequestDao(), pairingRemoteDataSource(),
          contactRemoteDataSource(), authRemoteDataSource(), pairingPayloadCodecProvider.get(),
          identityPairingRemoteDataSource());
    }

    /**
     * The public PeopleRepository binding: one new ProdPeopleRepository per call, passed through
     * the RealRepositoryModule method.
     */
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
     * Takes six DAOs, two remote sources, the database itself and the context. Like the other Prod
     * repositories, it is built anew on each call.
     */
    ProdChannelRepository prodChannelRepository() {
      return new ProdChannelRepository(channelDao(), channelMemberDao(), outboxMessageDao(),
          emergencyCheckInDao(), deviceDao(), contactDao(), conversationRemoteDataSource(),
          remoteMessagingRepository(), databaseProvider.get(),
          ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Each call to this helper builds a new ProdChannelRepository, so each channel repository
     * holder has its own object.
     */
    ChannelRepository channelRepository() {
      return RealRepositoryModule_ChannelsFactory.channels(prodChannelRepository());
    }

    /**
     * Takes four DAOs, the database, the shared crypto manager (id 3), settings (15), chat
     * preferences (13), multi-device sync (44), the disappearing message scheduler (16) and the
     * context. A new repository is built per call over those singletons.
     */
    ProdMessageRepository prodMessageRepository() {
      return new ProdMessageRepository(messageDao(), channelDao(), outboxMessageDao(), messageAttachmentDao(),
          databaseProvider.get(), cryptoProvider.get(), remoteMessagingRepository(), settingsProvider.get(),
          chatPreferencesStoreProvider.get(), multiDeviceChatSyncRepositoryProvider.get(),
          disappearingMessageSchedulerProvider.get(),
          ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Wraps a fresh ProdMessageRepository. messageRepository() hands this wrapper out, so callers
     * in the code shown see the visibility-aware layer and never the Prod class directly.
     */
    VisibilityAwareMessageRepository visibilityAwareMessageRepository() {
      return new VisibilityAwareMessageRepository(prodMessageRepository());
    }

    /**
     * For one call, the chain runs messageRepository() to visibilityAwareMessageRepository() to
     * prodMessageRepository(), which calls messageDao() and three other DAO helpers. Each step
     * creates a new object and ends at singletons such as databaseProvider.
     */
    MessageRepository messageRepository() {
      return RealRepositoryModule_MessagesFactory.messages(visibilityAwareMessageRepository());
    }

    /**
     * Wraps the cached SupabaseCallDataSource (id 62). ChatViewModel, IdentityViewModel and
     * PeopleViewModel all reach it through this helper.
     */
    CallRemoteDataSource callRemoteDataSource() {
      return SupabaseModule_CallRemoteFactory.callRemote(supabaseCallDataSourceProvider.get());
    }

    /**
     * Wraps the cached SupabaseDeviceManagementRepository (id 68). This differs from
     * deviceRepository(), which builds a new ProdDeviceRepository on each call.
     */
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

    /**
     * Builds a new ProdEmergencyRepository on each call. The emergency view model and the check-in
     * use case therefore never share one.
     */
    EmergencyRepository emergencyRepository() {
      return RealRepositoryModule_EmergencyFactory.emergency(prodEmergencyRepository());
    }

    /**
     * First part of the provider setup, covering ids 0 to 23 and 26. Services are wrapped in
     * DoubleCheck, which caches one instance behind a lock. Worker assisted factories use
     * SingleCheck, which caches without locking, so concurrent first calls may build more than one
     * factory object.
     */
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Assigned out of id order, starting 2, 4, 3, 5, 1, 0. The ids only have to match their
      // switch cases, and no provider is read until all three steps have finished.
      this.databaseProvider = DoubleCheck.provider(new SwitchingProvider<InRangeDatabase>(singletonCImpl, 2));
      this.realMessageCryptoManagerProvider = DoubleCheck.provider(new SwitchingProvider<RealMessageCryptoManager>(singletonCImpl, 4));
      this.cryptoProvider = DoubleCheck.provider(new SwitchingProvider<CryptoManager>(singletonCImpl, 3));
      this.supabaseClientProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseClient>(singletonCImpl, 5));
      this.attachmentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AttachmentRepository>(singletonCImpl, 1));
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

    /**
     * Second part, covering ids 24, 25 and 27 to 49. Ids 24, 36, 37 and 40 are worker factories
     * wrapped in SingleCheck, and the rest use DoubleCheck.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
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
      this.outboxWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<OutboxWorker_AssistedFactory>(singletonCImpl, 24));
      this.pushRegistrationWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<PushRegistrationWorker_AssistedFactory>(singletonCImpl, 36));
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
     * Last part, covering ids 50 to 74, all wrapped in DoubleCheck. After this step all 75
     * provider fields of this component are non-null, one per id from 0 to 74.
     */
    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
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
     * Called once per application instance; it forwards to the private helper, which injects
     * thirteen fields.
     */
    @Override
    public void injectInRangeApplication(InRangeApplication inRangeApplication) {
      injectInRangeApplication2(inRangeApplication);
    }

    /**
     * Returns an empty set, so no binding contributes a value for this flag and the value Hilt
     * uses when none is bound applies.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Returns a new builder on each call. Every retained component built from it shares this
     * singleton component and its cached instances.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Returns a new builder on each call. Services built from it get only this component as
     * parent, with no activity scope above them.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Sets thirteen fields. hiltWorkerFactory() and localIdentityManager() are built fresh here,
     * and the others are cached singletons or wrap one. For example, localIdentityManager() builds
     * the database (id 2) through the identity DAO, then builds DeviceEncryptionManager (id 19),
     * which first builds RealMessageCryptoManager (id 4).
     */
    private InRangeApplication injectInRangeApplication2(InRangeApplication instance) {
      InRangeApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      InRangeApplication_MembersInjector.injectLocalIdentityManager(instance, localIdentityManager());
      InRangeApplication_MembersInjector.injectSupabaseBootstrapper(instance, supabaseBootstrapperProvider.get());
      InRangeApplication_MembersInjector.injectNotificationCenter(instance, anonIncogNotificationCenterProvider.get());
      InRangeApplication_MembersInjector.injectDiagnostics(instance, safeDiagnosticsProvider.get());
      InRangeApplication_MembersInjector.injectPushTokens(instance, commsPushTokenRegistrarProvider.get());
      InRangeApplication_MembersInjector.injectPushHealth(instance, commsPushHealthProbeProvider.get());
      InRangeApplication_MembersInjector.injectPushRuntime(instance, pushRuntimeStateProvider.get());
      InRangeApplication_MembersInjector.injectPushReceipts(instance, pushReceiptAcknowledgerProvider.get());
      InRangeApplication_MembersInjector.injectWakeNotifications(instance, pushWakeNotificationPosterProvider.get());
      InRangeApplication_MembersInjector.injectLiveRuntime(instance, liveRuntimeManagerProvider.get());
      InRangeApplication_MembersInjector.injectRuntimeDiagnostics(instance, runtimeDiagnosticUploaderProvider.get());
      // By this point the cached realtime manager (id 31) already exists, because building
      // SupabaseBootstrapper above needed it; this call only wraps it again.
      InRangeApplication_MembersInjector.injectRealtime(instance, realtimeConnectionManager());
      return instance;
    }

    /**
     * Provider that names its binding only by an integer id and reaches other bindings through the
     * component it holds. Wrapping it in DoubleCheck or SingleCheck decides whether the result is
     * cached and how safely.
     *
     * One provider class serves every binding in the switch, and the integer id picks which one.
     * The id must match the generic type the caller expects. The cast is unchecked and erased, so
     * a wrong pairing does not fail here. It fails as a ClassCastException where the caller first
     * uses the result.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Fixed at construction; one SwitchingProvider instance always resolves the same binding.
       *
       * Chooses the case in get(). Valid ids run from 0 to 74, and any other value reaches the
       * AssertionError at the bottom.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Each case reads other bindings through singletonCImpl fields or helpers at call time. A
       * case can therefore depend on a provider assigned in a later initialize step without any
       * problem.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          // Returns a factory object, not a worker. The attachment repository is fetched each time
          // create() runs, once per worker, and it is the cached instance (id 1).
          case 0: // com.evterio.comm.data.sync.AttachmentDownloadWorker_AssistedFactory
          return (T) new AttachmentDownloadWorker_AssistedFactory() {
            @Override
            public AttachmentDownloadWorker create(Context context, WorkerParameters params) {
              return new AttachmentDownloadWorker(context, params, singletonCImpl.attachmentRepositoryProvider.get());
            }
          };

          // Seven arguments: the context, the database, three DAOs, the crypto manager (id 3) and
          // the client. Building it can therefore build the database and both crypto objects.
          case 1: // com.evterio.comm.data.repository.AttachmentRepository
          return (T) new AttachmentRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.databaseProvider.get(), singletonCImpl.messageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.cryptoProvider.get(), singletonCImpl.supabaseClientProvider.get());

          // The database itself, for which only the context goes in. DoubleCheck on
          // databaseProvider makes this run once per component, and every DAO helper reads through
          // it.
          case 2: // com.evterio.comm.data.local.database.InRangeDatabase
          return (T) DependencyModule_DatabaseFactory.database(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // CryptoManager is produced from the RealMessageCryptoManager singleton (id 4), so get()
          // on cryptoProvider first builds id 4 if it does not exist yet.
          case 3: // com.evterio.comm.domain.repository.CryptoManager
          return (T) DependencyModule_CryptoFactory.crypto(singletonCImpl.realMessageCryptoManagerProvider.get());

          // Takes only the context. Both cryptoProvider and deviceEncryptionProvider are built
          // from this cached instance.
          case 4: // com.evterio.comm.core.security.RealMessageCryptoManager
          return (T) new RealMessageCryptoManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Takes no arguments, so whatever configures the client lives inside the module method,
          // not in this graph.
          case 5: // io.github.jan.supabase.SupabaseClient
          return (T) SupabaseModule_SupabaseClientFactory.supabaseClient();

          // Each created worker receives five graph objects. The auth manager and the SOS chat
          // repository are cached, while localIdentityDao(), contactDao() and channelDao() are
          // obtained anew for each worker.
          case 6: // com.evterio.comm.core.push.ContactSosWakeWorker_AssistedFactory
          return (T) new ContactSosWakeWorker_AssistedFactory() {
            @Override
            public ContactSosWakeWorker create(Context context, WorkerParameters params) {
              return new ContactSosWakeWorker(context, params, singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityDao(), singletonCImpl.contactSosChatRepositoryProvider.get(), singletonCImpl.contactDao(), singletonCImpl.channelDao());
            }
          };

          // Built from three other singletons (ids 5, 8 and 9) and the context. Many remote
          // bindings call supabaseAuthManagerProvider.get(), so requesting them builds this first.
          case 7: // com.evterio.comm.data.remote.SupabaseAuthManager
          return (T) new SupabaseAuthManager(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseConfigurationValidatorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.safeDiagnosticsProvider.get());

          case 8: // com.evterio.comm.data.remote.SupabaseConfigurationValidator
          return (T) new SupabaseConfigurationValidator();

          case 9: // com.evterio.comm.core.diagnostics.SafeDiagnostics
          return (T) new SafeDiagnostics(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Takes only the client. ChatViewModel and the SOS wake worker receive this same
          // instance.
          case 10: // com.evterio.comm.feature.chat.ContactSosChatRepository
          return (T) new ContactSosChatRepository(singletonCImpl.supabaseClientProvider.get());

          // Each created worker gets four DAOs, the notification center (id 12) and the scheduler
          // (id 16). That scheduler is the one ProdMessageRepository is built with.
          case 11: // com.evterio.comm.data.sync.DisappearingMessageWorker_AssistedFactory
          return (T) new DisappearingMessageWorker_AssistedFactory() {
            @Override
            public DisappearingMessageWorker create(Context context, WorkerParameters params) {
              return new DisappearingMessageWorker(context, params, singletonCImpl.messageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.channelDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.disappearingMessageSchedulerProvider.get());
            }
          };

          // Eleven arguments. Building it also builds ChatPreferencesStore (13),
          // MessageAlertLedger (14), settings (15), the crypto manager and the auth manager if
          // they do not exist yet.
          case 12: // com.evterio.comm.core.notifications.AnonIncogNotificationCenter
          return (T) new AnonIncogNotificationCenter(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.channelDao(), singletonCImpl.contactDao(), singletonCImpl.messageDao(), singletonCImpl.cryptoProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityDao(), singletonCImpl.messageAlertLedgerProvider.get(), singletonCImpl.settingsProvider.get());

          case 13: // com.evterio.comm.core.settings.ChatPreferencesStore
          return (T) new ChatPreferencesStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // com.evterio.comm.core.notifications.MessageAlertLedger
          return (T) new MessageAlertLedger(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Passes a new DataStoreSettingsRepository through the module method. The cached result
          // is what every settingsProvider.get() returns.
          case 15: // com.evterio.comm.domain.repository.SettingsRepository
          return (T) DependencyModule_SettingsFactory.settings(singletonCImpl.dataStoreSettingsRepository());

          // Takes the context and a message DAO. The cached scheduler is shared by the message
          // data source, the repository chain and the disappearing message worker.
          case 16: // com.evterio.comm.data.sync.DisappearingMessageScheduler
          return (T) new DisappearingMessageScheduler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.messageDao());

          // Each worker receives two DAOs and the remote message data source that wraps id 18.
          case 17: // com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_AssistedFactory
          return (T) new DisappearingRemoteCleanupWorker_AssistedFactory() {
            @Override
            public DisappearingRemoteCleanupWorker create(Context context, WorkerParameters params) {
              return new DisappearingRemoteCleanupWorker(context, params, singletonCImpl.messageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.messageRemoteDataSource());
            }
          };

          // Seventeen arguments. It pulls in the device, conversation and receipt remote sources
          // (ids 20, 21 and 22), so building it builds those too, together with the scheduler and
          // the read cursor store.
          case 18: // com.evterio.comm.data.remote.SupabaseMessageRemoteDataSource
          return (T) new SupabaseMessageRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.messageDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.channelDao(), singletonCImpl.channelMemberDao(), singletonCImpl.contactDao(), singletonCImpl.deviceRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.cryptoProvider.get(), singletonCImpl.deviceEncryptionProvider.get(), singletonCImpl.receiptRemoteDataSource(), singletonCImpl.messageAttachmentDao(), singletonCImpl.disappearingMessageSchedulerProvider.get(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.incomingReadCursorStoreProvider.get());

          // DeviceEncryptionManager is derived from the same cached RealMessageCryptoManager as
          // CryptoManager, so the two share that one underlying object.
          case 19: // com.evterio.comm.core.security.DeviceEncryptionManager
          return (T) DependencyModule_DeviceEncryptionFactory.deviceEncryption(singletonCImpl.realMessageCryptoManagerProvider.get());

          case 20: // com.evterio.comm.data.remote.SupabaseDeviceRemoteDataSource
          return (T) new SupabaseDeviceRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.trustedDeviceDao());

          case 21: // com.evterio.comm.data.remote.SupabaseConversationRemoteDataSource
          return (T) new SupabaseConversationRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.channelDao(), singletonCImpl.channelMemberDao(), singletonCImpl.contactDao(), singletonCImpl.messageDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.messageAttachmentDao(), singletonCImpl.databaseProvider.get());

          case 22: // com.evterio.comm.data.remote.SupabaseReceiptRemoteDataSource
          return (T) new SupabaseReceiptRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.messageDao());

          // Takes only the context. MultiDeviceChatSyncRepository and the message data source
          // share this cursor store.
          case 23: // com.evterio.comm.data.remote.IncomingReadCursorStore
          return (T) new IncomingReadCursorStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Each worker calls remoteMessagingRepository() when it is created. The first worker in
          // a process can therefore trigger the whole chain behind id 25.
          case 24: // com.evterio.comm.data.sync.OutboxWorker_AssistedFactory
          return (T) new OutboxWorker_AssistedFactory() {
            @Override
            public OutboxWorker create(Context context, WorkerParameters params) {
              return new OutboxWorker(context, params, singletonCImpl.remoteMessagingRepository());
            }
          };

          // Nineteen arguments, the widest constructor in this switch. Building it builds the
          // auth, profile, device, contact, pairing, conversation, message and receipt remote
          // sources (ids 26, 27, 20, 28, 29, 21, 18 and 22), the realtime manager (31) and the
          // push token registrar (34).
          case 25: // com.evterio.comm.data.repository.SupabaseMessagingRepository
          return (T) new SupabaseMessagingRepository(singletonCImpl.supabaseConfigurationValidatorProvider.get(), singletonCImpl.authRemoteDataSource(), singletonCImpl.profileRemoteDataSource(), singletonCImpl.deviceRemoteDataSource(), singletonCImpl.contactRemoteDataSource(), singletonCImpl.pairingRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.receiptRemoteDataSource(), singletonCImpl.realtimeConnectionManager(), singletonCImpl.localIdentityManager(), singletonCImpl.commsPushTokenRegistrarProvider.get(), singletonCImpl.contactDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.channelDao(), singletonCImpl.outboxMessageDao(), singletonCImpl.channelMemberDao(), singletonCImpl.databaseProvider.get(), singletonCImpl.supabaseClientProvider.get());

          case 26: // com.evterio.comm.data.remote.SupabaseAuthRemoteDataSource
          return (T) new SupabaseAuthRemoteDataSource(singletonCImpl.supabaseAuthManagerProvider.get());

          case 27: // com.evterio.comm.data.remote.SupabaseProfileRemoteDataSource
          return (T) new SupabaseProfileRemoteDataSource(singletonCImpl.supabaseClientProvider.get());

          case 28: // com.evterio.comm.data.remote.SupabaseContactRemoteDataSource
          return (T) new SupabaseContactRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.contactDao(), singletonCImpl.channelDao(), singletonCImpl.trustedDeviceDao(), singletonCImpl.databaseProvider.get());

          // Depends on the pairing codec (id 30). The codec takes no arguments, and its cached
          // instance is shared with ProdPeopleRepository, IdentityViewModel and ScanQrViewModel.
          case 29: // com.evterio.comm.data.remote.SupabasePairingRemoteDataSource
          return (T) new SupabasePairingRemoteDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.pairingRequestDao(), singletonCImpl.contactDao(), singletonCImpl.channelDao(), singletonCImpl.channelMemberDao(), singletonCImpl.pairingPayloadCodecProvider.get());

          case 30: // com.evterio.comm.core.pairing.PairingPayloadCodec
          return (T) new PairingPayloadCodec();

          // Fourteen arguments, among them the reconciler (32), the notification center (12) and
          // LiveRuntimeManager (33), so constructing it builds those too if they are missing.
          case 31: // com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
          return (T) new SupabaseRealtimeConnectionManager(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.recentMessageReconcilerProvider.get(), singletonCImpl.pairingRemoteDataSource(), singletonCImpl.contactRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.deviceRemoteDataSource(), singletonCImpl.supabaseConfigurationValidatorProvider.get(), singletonCImpl.messageDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.liveRuntimeManagerProvider.get());

          // Takes the client, the auth manager and the message remote wrapper. Only the realtime
          // manager receives it.
          case 32: // com.evterio.comm.data.remote.RecentMessageReconciler
          return (T) new RecentMessageReconciler(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.messageRemoteDataSource());

          // Takes the context, the client, the auth manager and diagnostics. MainActivity, the
          // application, the realtime manager and the chat screens share the cached instance.
          case 33: // com.evterio.comm.core.runtime.LiveRuntimeManager
          return (T) new LiveRuntimeManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          // Receives PushRuntimeState (id 35), the same object later handed to the health probe,
          // so both read and write one runtime state.
          case 34: // com.evterio.comm.core.push.CommsPushTokenRegistrar
          return (T) new CommsPushTokenRegistrar(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.pushRuntimeStateProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 35: // com.evterio.comm.core.push.PushRuntimeState
          return (T) new PushRuntimeState(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Each worker gets the cached token registrar (id 34) at creation time.
          case 36: // com.evterio.comm.core.push.PushRegistrationWorker_AssistedFactory
          return (T) new PushRegistrationWorker_AssistedFactory() {
            @Override
            public PushRegistrationWorker create(Context context, WorkerParameters params) {
              return new PushRegistrationWorker(context, params, singletonCImpl.commsPushTokenRegistrarProvider.get());
            }
          };

          // Fourteen graph objects besides the context and parameters, including the receipt
          // acknowledger (38), the wake notification poster (39) and PushRuntimeState (35), the
          // same instances the messaging service receives.
          case 37: // com.evterio.comm.core.push.PushSyncWorker_AssistedFactory
          return (T) new PushSyncWorker_AssistedFactory() {
            @Override
            public PushSyncWorker create(Context context, WorkerParameters params) {
              return new PushSyncWorker(context, params, singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.messageRemoteDataSource(), singletonCImpl.conversationRemoteDataSource(), singletonCImpl.contactRemoteDataSource(), singletonCImpl.pairingRemoteDataSource(), singletonCImpl.messageDao(), singletonCImpl.channelDao(), singletonCImpl.contactDao(), singletonCImpl.pairingRequestDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.pushReceiptAcknowledgerProvider.get(), singletonCImpl.pushWakeNotificationPosterProvider.get(), singletonCImpl.safeDiagnosticsProvider.get(), singletonCImpl.pushRuntimeStateProvider.get());
            }
          };

          case 38: // com.evterio.comm.core.push.PushReceiptAcknowledger
          return (T) new PushReceiptAcknowledger(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.safeDiagnosticsProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Eight arguments. It shares the alert ledger (id 14) with the notification center (id
          // 12).
          case 39: // com.evterio.comm.core.push.PushWakeNotificationPoster
          return (T) new PushWakeNotificationPoster(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.settingsProvider.get(), singletonCImpl.channelDao(), singletonCImpl.messageDao(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityDao(), singletonCImpl.messageAlertLedgerProvider.get());

          // Each worker receives the cached app update manager (41) and the notification center
          // (12).
          case 40: // com.evterio.comm.core.update.UpdateCheckWorker_AssistedFactory
          return (T) new UpdateCheckWorker_AssistedFactory() {
            @Override
            public UpdateCheckWorker create(Context context, WorkerParameters params) {
              return new UpdateCheckWorker(context, params, singletonCImpl.appUpdateManagerProvider.get(), singletonCImpl.anonIncogNotificationCenterProvider.get());
            }
          };

          // Uses the external activity guard (id 42) and a new LocalIdentityManager, alongside the
          // client, the auth manager and diagnostics.
          case 41: // com.evterio.comm.core.update.AppUpdateManager
          return (T) new AppUpdateManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 42: // com.evterio.comm.core.security.ExternalActivityGuard
          return (T) new ExternalActivityGuard();

          // Takes the messaging repository (25), the token registrar (34), the realtime manager
          // and multi-device sync (44). Requesting it builds a large part of the remote layer the
          // first time.
          case 43: // com.evterio.comm.data.repository.SupabaseBootstrapper
          return (T) new SupabaseBootstrapper(singletonCImpl.supabaseMessagingRepositoryProvider.get(), singletonCImpl.commsPushTokenRegistrarProvider.get(), singletonCImpl.realtimeConnectionManager(), singletonCImpl.multiDeviceChatSyncRepositoryProvider.get());

          // Eight arguments, including the notification center and the incoming read cursor store
          // (id 23).
          case 44: // com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
          return (T) new MultiDeviceChatSyncRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.chatPreferencesStoreProvider.get(), singletonCImpl.channelDao(), singletonCImpl.messageDao(), singletonCImpl.anonIncogNotificationCenterProvider.get(), singletonCImpl.incomingReadCursorStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Its only dependency is PushRuntimeState (id 35), the same object the token registrar
          // (id 34) and the push receivers get.
          case 45: // com.evterio.comm.core.push.CommsPushHealthProbe
          return (T) new CommsPushHealthProbe(singletonCImpl.pushRuntimeStateProvider.get());

          case 46: // com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader
          return (T) new RuntimeDiagnosticUploader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          // prodAuthRepository() builds a fresh passcode store and fetches the cached
          // ProtectedChannelSession (id 48). The DoubleCheck on authProvider means this runs once
          // per component.
          case 47:
          return (T) RealRepositoryModule_AuthFactory.auth(singletonCImpl.prodAuthRepository());

          // Takes no arguments. Caching in protectedChannelSessionProvider gives ChatViewModel,
          // ProtectedChatEntryViewModel and the auth repository one shared session object.
          case 48: // com.evterio.comm.core.security.ProtectedChannelSession
          return (T) new ProtectedChannelSession();

          case 49: // com.evterio.comm.core.presence.PresenceManager
          return (T) new PresenceManager(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          // Takes the context, the client and the call identity provider (id 51), so building the
          // runtime builds the identity provider, and through it a new LocalIdentityManager,
          // first.
          case 50: // com.evterio.comm.calls.integration.CallsV2Runtime
          return (T) new CallsV2Runtime(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.commsCallIdentityProvider.get());

          case 51: // com.evterio.comm.calls.integration.CommsCallIdentityProvider
          return (T) new CommsCallIdentityProvider(singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager());

          case 52: // com.evterio.comm.data.remote.SupabaseIdentityPairingDataSource
          return (T) new SupabaseIdentityPairingDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          // Depends on CallsV2Runtime (id 50). Requesting the video runtime first builds the calls
          // runtime if it is missing.
          case 53: // com.evterio.comm.video.VideoSidecarRuntime
          return (T) new VideoSidecarRuntime(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.commsCallIdentityProvider.get(), singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 54: // com.evterio.comm.core.callhistory.CallHistoryRepository
          return (T) new CallHistoryRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // The three call helpers are handed over as DoubleCheck.lazy wrappers, and each of them
          // depends on CallsV2Runtime. This case itself calls get() on none of them, so the
          // runtime and those helpers are built only when a Lazy is first read.
          case 55: // com.evterio.comm.feature.call.integration.CallsOnDemandSupport
          return (T) new CallsOnDemandSupport(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy(singletonCImpl.callsV2ForegroundBridgeProvider), DoubleCheck.lazy(singletonCImpl.callsIntegrationAdapterProvider), DoubleCheck.lazy(singletonCImpl.callFeedbackAudioProvider), singletonCImpl.safeDiagnosticsProvider.get());

          // Takes the calls runtime, the external activity guard and diagnostics. It is read only
          // through the Lazy held by CallsOnDemandSupport.
          case 56: // com.evterio.comm.calls.integration.CallsV2ForegroundBridge
          return (T) new CallsV2ForegroundBridge(singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.externalActivityGuardProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          // Combines the calls runtime with the call history repository (id 54).
          case 57: // com.evterio.comm.feature.call.integration.CallsIntegrationAdapter
          return (T) new CallsIntegrationAdapter(singletonCImpl.callsV2RuntimeProvider.get(), singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.safeDiagnosticsProvider.get());

          case 58: // com.evterio.comm.feature.call.feedback.CallFeedbackAudio
          return (T) new CallFeedbackAudio(singletonCImpl.callsV2RuntimeProvider.get());

          case 59: // com.evterio.comm.feature.chat.ChatAiClient
          return (T) new ChatAiClient(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 60: // com.evterio.comm.data.remote.ChatTranslationClient
          return (T) new ChatTranslationClient(singletonCImpl.supabaseClientProvider.get());

          // Uses the shared crypto manager (id 3) with the context.
          case 61: // com.evterio.comm.core.security.PrivacyGestureStore
          return (T) new PrivacyGestureStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cryptoProvider.get());

          case 62: // com.evterio.comm.data.remote.SupabaseCallDataSource
          return (T) new SupabaseCallDataSource(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          // Built with GroupManagementRemote (id 64), so requesting reactions builds the group
          // remote first.
          case 63: // com.evterio.comm.feature.chat.MessageReactionsRepository
          return (T) new MessageReactionsRepository(singletonCImpl.groupManagementRemoteProvider.get(), singletonCImpl.supabaseClientProvider.get());

          case 64: // com.evterio.comm.data.remote.GroupManagementRemote
          return (T) new GroupManagementRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 65: // com.evterio.comm.feature.chat.RoamTripInvitesRepository
          return (T) new RoamTripInvitesRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 66: // com.evterio.comm.data.remote.CommunityManagementRemote
          return (T) new CommunityManagementRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 67: // com.evterio.comm.data.remote.GroupCommunityAvatarRemote
          return (T) new GroupCommunityAvatarRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          // Four arguments, including a new LocalIdentityManager and the trusted device DAO.
          case 68: // com.evterio.comm.data.repository.SupabaseDeviceManagementRepository
          return (T) new SupabaseDeviceManagementRepository(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.trustedDeviceDao());

          // Carries the shared DeviceEncryptionManager (id 19) together with a new identity
          // manager.
          case 69: // com.evterio.comm.data.remote.HistoryLinkRemote
          return (T) new HistoryLinkRemote(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.deviceEncryptionProvider.get());

          case 70: // com.evterio.comm.core.profile.ProfilePhotoStore
          return (T) new ProfilePhotoStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get());

          case 71: // com.evterio.comm.core.profile.ProfileAvatarResolver
          return (T) new ProfileAvatarResolver(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.supabaseClientProvider.get());

          // Takes the context and a new LocalIdentityManager. The cached preference is shared by
          // the session, settings and badge view models.
          case 72: // com.evterio.comm.core.navigation.HomePagePreference
          return (T) new HomePagePreference(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.localIdentityManager());

          case 73: // com.evterio.comm.core.continuity.CommsDeliveryCapabilityRegistrar
          return (T) new CommsDeliveryCapabilityRegistrar(singletonCImpl.supabaseClientProvider.get(), singletonCImpl.supabaseAuthManagerProvider.get(), singletonCImpl.localIdentityManager(), singletonCImpl.safeDiagnosticsProvider.get());

          // Takes only the context and diagnostics, so building it pulls in no remote bindings.
          case 74: // com.evterio.comm.core.callwake.IncomingCallWakeCoordinator
          return (T) new IncomingCallWakeCoordinator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.safeDiagnosticsProvider.get());

          default: throw new AssertionError(id);
        }
      }
    }
  }
}
