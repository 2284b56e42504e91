/*
 * Builds GroupDetailsViewModel objects for Dagger. Five providers are stored at construction, and
 * each get() resolves every provider once and forwards the values to newInstance, which calls the
 * GroupDetailsViewModel constructor. newInstance also serves callers that already hold the
 * dependencies.
 */
package com.evterio.comm.feature.channels;

import com.evterio.comm.data.remote.GroupCommunityAvatarRemote;
import com.evterio.comm.data.remote.GroupManagementRemote;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupDetailsViewModel_Factory implements Factory<GroupDetailsViewModel> {
  /**
   * Providers stay unresolved until get(). The five fields match newInstance's parameters in
   * order.
   */
  private final Provider<ChannelRepository> channelsProvider;

  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<GroupManagementRemote> groupsProvider;

  private final Provider<GroupCommunityAvatarRemote> avatarsProvider;

  private final Provider<RemoteMessagingRepository> backendProvider;

  public GroupDetailsViewModel_Factory(Provider<ChannelRepository> channelsProvider,
      Provider<PeopleRepository> peopleProvider, Provider<GroupManagementRemote> groupsProvider,
      Provider<GroupCommunityAvatarRemote> avatarsProvider,
      Provider<RemoteMessagingRepository> backendProvider) {
    this.channelsProvider = channelsProvider;
    this.peopleProvider = peopleProvider;
    this.groupsProvider = groupsProvider;
    this.avatarsProvider = avatarsProvider;
    this.backendProvider = backendProvider;
  }

  @Override
  public GroupDetailsViewModel get() {
    // Returns a new view model on each call. Whether its dependencies are shared between calls
    // depends on each provider's binding.
    return newInstance(channelsProvider.get(), peopleProvider.get(), groupsProvider.get(), avatarsProvider.get(), backendProvider.get());
  }

  public static GroupDetailsViewModel_Factory create(Provider<ChannelRepository> channelsProvider,
      Provider<PeopleRepository> peopleProvider, Provider<GroupManagementRemote> groupsProvider,
      Provider<GroupCommunityAvatarRemote> avatarsProvider,
      Provider<RemoteMessagingRepository> backendProvider) {
    // Equivalent to calling the constructor with the same five providers.
    return new GroupDetailsViewModel_Factory(channelsProvider, peopleProvider, groupsProvider, avatarsProvider, backendProvider);
  }

  public static GroupDetailsViewModel newInstance(ChannelRepository channels,
      PeopleRepository people, GroupManagementRemote groups, GroupCommunityAvatarRemote avatars,
      RemoteMessagingRepository backend) {
    // Passes the dependencies through unchanged and in order, so get() and direct callers build
    // the view model the same way.
    return new GroupDetailsViewModel(channels, people, groups, avatars, backend);
  }
}
