/*
 * Builds ChatViewModel instances for Dagger by holding one Provider for each of the view model's
 * twenty-four constructor dependencies and resolving them only when get() is called. The
 * constructor and create() just store the providers. get() then asks every provider for a value in
 * constructor order and passes the results to newInstance(), which calls the ChatViewModel
 * constructor directly. Every dependency is resolved on each get() except CallsV2Runtime, which is
 * wrapped in a DoubleCheck lazy so it is obtained only when the view model first asks for it.
 * Arguments are positional, so the order in get(), create() and newInstance() must match the
 * constructor's parameter order.
 */
package com.evterio.comm.feature.chat;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.core.presence.PresenceManager;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.PrivacyGestureStore;
import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.data.repository.AttachmentRepository;
import com.evterio.comm.domain.repository.CallRemoteDataSource;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRepository;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Each field holds an unresolved provider for one ChatViewModel constructor parameter.
   * Declaration order mirrors that constructor, though only the argument order in get() and
   * newInstance() actually has to match it.
   */
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<ChannelRepository> channelsProvider;

  private final Provider<MessageRepository> messagesRepoProvider;

  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  private final Provider<MessageRemoteDataSource> messageRemoteProvider;

  private final Provider<AttachmentRepository> attachmentRepoProvider;

  private final Provider<AnonIncogNotificationCenter> notificationsProvider;

  private final Provider<ProtectedChannelSession> protectedSessionProvider;

  private final Provider<SecurePasscodeStore> passcodesProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  private final Provider<PrivacyGestureStore> privacyGestureStoreProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesStoreProvider;

  private final Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider;

  private final Provider<CallRemoteDataSource> callsProvider;

  private final Provider<PresenceManager> presenceProvider;

  private final Provider<CallHistoryRepository> callHistoryProvider;

  /**
   * The MessageReactionsRepository type has its own factory in this package, which takes a
   * GroupManagementRemote and a SupabaseClient.
   */
  private final Provider<MessageReactionsRepository> reactionsRepoProvider;

  /**
   * This provider is never called inside get(). get() wraps it in DoubleCheck.lazy instead, so
   * ChatViewModel receives a Lazy and the runtime is resolved on the first Lazy.get() rather than
   * when the view model is built.
   */
  private final Provider<CallsV2Runtime> callsRuntimeProvider;

  private final Provider<CallsOnDemandSupport> callsOnDemandSupportProvider;

  private final Provider<RoamTripInvitesRepository> roamTripInvitesProvider;

  /**
   * The ContactSosChatRepository type has its own factory in this package, which takes only a
   * SupabaseClient.
   */
  private final Provider<ContactSosChatRepository> contactSosChatProvider;

  private final Provider<LiveRuntimeManager> liveRuntimeProvider;

  /**
   * The constructor only stores the providers and resolves nothing, so building the factory
   * creates no dependencies. A null provider is not rejected here; it would only surface as a
   * NullPointerException once get() dereferences it.
   */
  public ChatViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<ChannelRepository> channelsProvider,
      Provider<MessageRepository> messagesRepoProvider, Provider<PeopleRepository> peopleProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<MessageRemoteDataSource> messageRemoteProvider,
      Provider<AttachmentRepository> attachmentRepoProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<ProtectedChannelSession> protectedSessionProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<PrivacyGestureStore> privacyGestureStoreProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ChatPreferencesStore> chatPreferencesStoreProvider,
      Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider,
      Provider<CallRemoteDataSource> callsProvider, Provider<PresenceManager> presenceProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<MessageReactionsRepository> reactionsRepoProvider,
      Provider<CallsV2Runtime> callsRuntimeProvider,
      Provider<CallsOnDemandSupport> callsOnDemandSupportProvider,
      Provider<RoamTripInvitesRepository> roamTripInvitesProvider,
      Provider<ContactSosChatRepository> contactSosChatProvider,
      Provider<LiveRuntimeManager> liveRuntimeProvider) {
    this.savedProvider = savedProvider;
    this.channelsProvider = channelsProvider;
    this.messagesRepoProvider = messagesRepoProvider;
    this.peopleProvider = peopleProvider;
    this.remoteProvider = remoteProvider;
    this.messageRemoteProvider = messageRemoteProvider;
    this.attachmentRepoProvider = attachmentRepoProvider;
    this.notificationsProvider = notificationsProvider;
    this.protectedSessionProvider = protectedSessionProvider;
    this.passcodesProvider = passcodesProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.privacyGestureStoreProvider = privacyGestureStoreProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.chatPreferencesStoreProvider = chatPreferencesStoreProvider;
    this.multiDeviceSyncProvider = multiDeviceSyncProvider;
    this.callsProvider = callsProvider;
    this.presenceProvider = presenceProvider;
    this.callHistoryProvider = callHistoryProvider;
    this.reactionsRepoProvider = reactionsRepoProvider;
    this.callsRuntimeProvider = callsRuntimeProvider;
    this.callsOnDemandSupportProvider = callsOnDemandSupportProvider;
    this.roamTripInvitesProvider = roamTripInvitesProvider;
    this.contactSosChatProvider = contactSosChatProvider;
    this.liveRuntimeProvider = liveRuntimeProvider;
  }

  /**
   * Each call builds a new ChatViewModel and resolves twenty-three of the providers at once.
   * Whether those dependencies are shared between view models depends on how each provider's
   * binding is scoped, not on this method.
   */
  @Override
  public ChatViewModel get() {
    // DoubleCheck.lazy returns a Lazy that calls callsRuntimeProvider at most once, on its first
    // get(), and caches that result with thread-safe double-checked locking. Later calls from the
    // same view model therefore reuse one CallsV2Runtime.
    return newInstance(savedProvider.get(), channelsProvider.get(), messagesRepoProvider.get(), peopleProvider.get(), remoteProvider.get(), messageRemoteProvider.get(), attachmentRepoProvider.get(), notificationsProvider.get(), protectedSessionProvider.get(), passcodesProvider.get(), externalActivityGuardProvider.get(), privacyGestureStoreProvider.get(), settingsRepositoryProvider.get(), chatPreferencesStoreProvider.get(), multiDeviceSyncProvider.get(), callsProvider.get(), presenceProvider.get(), callHistoryProvider.get(), reactionsRepoProvider.get(), DoubleCheck.lazy(callsRuntimeProvider), callsOnDemandSupportProvider.get(), roamTripInvitesProvider.get(), contactSosChatProvider.get(), liveRuntimeProvider.get());
  }

  /**
   * This is the static counterpart of the constructor, used when wiring the graph. It forwards the
   * providers unchanged and in the same order, so the ordering rule for the constructor applies
   * here too.
   */
  public static ChatViewModel_Factory create(Provider<SavedStateHandle> savedProvider,
      Provider<ChannelRepository> channelsProvider,
      Provider<MessageRepository> messagesRepoProvider, Provider<PeopleRepository> peopleProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<MessageRemoteDataSource> messageRemoteProvider,
      Provider<AttachmentRepository> attachmentRepoProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<ProtectedChannelSession> protectedSessionProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<PrivacyGestureStore> privacyGestureStoreProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ChatPreferencesStore> chatPreferencesStoreProvider,
      Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider,
      Provider<CallRemoteDataSource> callsProvider, Provider<PresenceManager> presenceProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<MessageReactionsRepository> reactionsRepoProvider,
      Provider<CallsV2Runtime> callsRuntimeProvider,
      Provider<CallsOnDemandSupport> callsOnDemandSupportProvider,
      Provider<RoamTripInvitesRepository> roamTripInvitesProvider,
      Provider<ContactSosChatRepository> contactSosChatProvider,
      Provider<LiveRuntimeManager> liveRuntimeProvider) {
    return new ChatViewModel_Factory(savedProvider, channelsProvider, messagesRepoProvider, peopleProvider, remoteProvider, messageRemoteProvider, attachmentRepoProvider, notificationsProvider, protectedSessionProvider, passcodesProvider, externalActivityGuardProvider, privacyGestureStoreProvider, settingsRepositoryProvider, chatPreferencesStoreProvider, multiDeviceSyncProvider, callsProvider, presenceProvider, callHistoryProvider, reactionsRepoProvider, callsRuntimeProvider, callsOnDemandSupportProvider, roamTripInvitesProvider, contactSosChatProvider, liveRuntimeProvider);
  }

  /**
   * Lets a caller that already holds resolved dependencies build a ChatViewModel without any
   * providers. callsRuntime must already be a Lazy here, so the caller decides how
   * CallsV2Runtime's resolution is deferred.
   */
  public static ChatViewModel newInstance(SavedStateHandle saved, ChannelRepository channels,
      MessageRepository messagesRepo, PeopleRepository people, RemoteMessagingRepository remote,
      MessageRemoteDataSource messageRemote, AttachmentRepository attachmentRepo,
      AnonIncogNotificationCenter notifications, ProtectedChannelSession protectedSession,
      SecurePasscodeStore passcodes, ExternalActivityGuard externalActivityGuard,
      PrivacyGestureStore privacyGestureStore, SettingsRepository settingsRepository,
      ChatPreferencesStore chatPreferencesStore, MultiDeviceChatSyncRepository multiDeviceSync,
      CallRemoteDataSource calls, PresenceManager presence, CallHistoryRepository callHistory,
      MessageReactionsRepository reactionsRepo, Lazy<CallsV2Runtime> callsRuntime,
      CallsOnDemandSupport callsOnDemandSupport, RoamTripInvitesRepository roamTripInvites,
      ContactSosChatRepository contactSosChat, LiveRuntimeManager liveRuntime) {
    // The Lazy is passed through untouched, so ChatViewModel alone decides when, or whether,
    // CallsV2Runtime is ever resolved.
    return new ChatViewModel(saved, channels, messagesRepo, people, remote, messageRemote, attachmentRepo, notifications, protectedSession, passcodes, externalActivityGuard, privacyGestureStore, settingsRepository, chatPreferencesStore, multiDeviceSync, calls, presence, callHistory, reactionsRepo, callsRuntime, callsOnDemandSupport, roamTripInvites, contactSosChat, liveRuntime);
  }
}
