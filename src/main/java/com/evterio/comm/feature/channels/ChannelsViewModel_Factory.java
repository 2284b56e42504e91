/*
 * Builds ChannelsViewModel objects for Dagger. The constructor and create() only store ten
 * providers. Each get() call pulls one value from every provider and passes them to newInstance,
 * which calls the ChannelsViewModel constructor. Nothing is resolved until get() runs, so creating
 * the factory costs no more than storing references. newInstance can also be called directly with
 * dependencies already in hand, bypassing the providers. Apart from its final provider fields the
 * factory keeps no state, so one instance can serve any number of get() calls.
 */
package com.evterio.comm.feature.channels;

import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.MessageRepository;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Dagger's Factory contract, so the rest of the graph treats it as a source of
 * ChannelsViewModel and calls get() to obtain one.
 */
public final class ChannelsViewModel_Factory implements Factory<ChannelsViewModel> {
  /**
   * Providers are held instead of the dependencies themselves, so each is resolved only inside
   * get(). The ten fields line up one-to-one with newInstance's parameters.
   */
  private final Provider<ChannelRepository> channelRepositoryProvider;

  private final Provider<PeopleRepository> peopleRepositoryProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesProvider;

  private final Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<RemoteMessagingRepository> backendProvider;

  private final Provider<CallHistoryRepository> callHistoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MessageDao> messageDaoProvider;

  /**
   * Stores the providers without calling any of them. A null provider is accepted here and only
   * fails when get() calls it.
   */
  public ChannelsViewModel_Factory(Provider<ChannelRepository> channelRepositoryProvider,
      Provider<PeopleRepository> peopleRepositoryProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<RemoteMessagingRepository> backendProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessageDao> messageDaoProvider) {
    this.channelRepositoryProvider = channelRepositoryProvider;
    this.peopleRepositoryProvider = peopleRepositoryProvider;
    this.identityProvider = identityProvider;
    this.chatPreferencesProvider = chatPreferencesProvider;
    this.multiDeviceSyncProvider = multiDeviceSyncProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.backendProvider = backendProvider;
    this.callHistoryProvider = callHistoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.messageDaoProvider = messageDaoProvider;
  }

  @Override
  public ChannelsViewModel get() {
    // Calls every provider once per call, in the order listed, and hands the results to
    // newInstance. Two get() calls therefore construct two distinct ChannelsViewModel objects.
    // Whether the dependencies inside them are shared depends on how each provider is bound.
    return newInstance(channelRepositoryProvider.get(), peopleRepositoryProvider.get(), identityProvider.get(), chatPreferencesProvider.get(), multiDeviceSyncProvider.get(), settingsRepositoryProvider.get(), backendProvider.get(), callHistoryProvider.get(), messageRepositoryProvider.get(), messageDaoProvider.get());
  }

  /**
   * Static entry point that wraps the same ten providers in a new factory. It behaves exactly like
   * calling the constructor.
   */
  public static ChannelsViewModel_Factory create(
      Provider<ChannelRepository> channelRepositoryProvider,
      Provider<PeopleRepository> peopleRepositoryProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<RemoteMessagingRepository> backendProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessageDao> messageDaoProvider) {
    return new ChannelsViewModel_Factory(channelRepositoryProvider, peopleRepositoryProvider, identityProvider, chatPreferencesProvider, multiDeviceSyncProvider, settingsRepositoryProvider, backendProvider, callHistoryProvider, messageRepositoryProvider, messageDaoProvider);
  }

  /**
   * Constructs the view model from already-resolved dependencies, passing them on in the order
   * received. get() funnels through here, so both creation paths build the object the same way.
   */
  public static ChannelsViewModel newInstance(ChannelRepository channelRepository,
      PeopleRepository peopleRepository, LocalIdentityManager identity,
      ChatPreferencesStore chatPreferences, MultiDeviceChatSyncRepository multiDeviceSync,
      SettingsRepository settingsRepository, RemoteMessagingRepository backend,
      CallHistoryRepository callHistory, MessageRepository messageRepository,
      MessageDao messageDao) {
    return new ChannelsViewModel(channelRepository, peopleRepository, identity, chatPreferences, multiDeviceSync, settingsRepository, backend, callHistory, messageRepository, messageDao);
  }
}
