/*
 * Builds CreateGroupViewModel objects for Dagger from seven providers. The constructor and
 * create() only store them. Each get() call resolves every provider once and forwards the values
 * to newInstance, which runs the CreateGroupViewModel constructor. newInstance can be used on its
 * own when the dependencies are already at hand. Beyond its final provider fields the factory
 * holds no state.
 */
package com.evterio.comm.feature.channels;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.data.remote.CommunityManagementRemote;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CreateGroupViewModel_Factory implements Factory<CreateGroupViewModel> {
  /**
   * Held as providers so nothing is resolved until get(). The seven fields map one-to-one onto
   * newInstance's parameters in declaration order.
   */
  private final Provider<ChannelRepository> channelsProvider;

  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<CommunityManagementRemote> communitiesProvider;

  private final Provider<RemoteMessagingRepository> backendProvider;

  public CreateGroupViewModel_Factory(Provider<ChannelRepository> channelsProvider,
      Provider<PeopleRepository> peopleProvider, Provider<LocalIdentityManager> identityProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CommunityManagementRemote> communitiesProvider,
      Provider<RemoteMessagingRepository> backendProvider) {
    this.channelsProvider = channelsProvider;
    this.peopleProvider = peopleProvider;
    this.identityProvider = identityProvider;
    this.chatPreferencesProvider = chatPreferencesProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.communitiesProvider = communitiesProvider;
    this.backendProvider = backendProvider;
  }

  @Override
  public CreateGroupViewModel get() {
    // Each call resolves all seven providers and constructs a fresh view model. Whether the
    // dependencies themselves are shared depends on how each provider is bound.
    return newInstance(channelsProvider.get(), peopleProvider.get(), identityProvider.get(), chatPreferencesProvider.get(), settingsRepositoryProvider.get(), communitiesProvider.get(), backendProvider.get());
  }

  public static CreateGroupViewModel_Factory create(Provider<ChannelRepository> channelsProvider,
      Provider<PeopleRepository> peopleProvider, Provider<LocalIdentityManager> identityProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CommunityManagementRemote> communitiesProvider,
      Provider<RemoteMessagingRepository> backendProvider) {
    // Gives the same result as calling the constructor directly with these providers.
    return new CreateGroupViewModel_Factory(channelsProvider, peopleProvider, identityProvider, chatPreferencesProvider, settingsRepositoryProvider, communitiesProvider, backendProvider);
  }

  public static CreateGroupViewModel newInstance(ChannelRepository channels,
      PeopleRepository people, LocalIdentityManager identity, ChatPreferencesStore chatPreferences,
      SettingsRepository settingsRepository, CommunityManagementRemote communities,
      RemoteMessagingRepository backend) {
    // Arguments pass through in the order received. get() routes through here, so both creation
    // paths produce the object the same way.
    return new CreateGroupViewModel(channels, people, identity, chatPreferences, settingsRepository, communities, backend);
  }
}
