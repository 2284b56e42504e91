/*
 * Builds a CommunitiesViewModel for Dagger from five providers: community management and avatar
 * remotes, plus channel, people and remote messaging repositories. get() resolves all five on each
 * call and passes them to newInstance, where the constructor runs. create() only stores the
 * providers, so building the factory resolves no dependency.
 */
package com.evterio.comm.feature.communities;

import com.evterio.comm.data.remote.CommunityManagementRemote;
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CommunitiesViewModel_Factory implements Factory<CommunitiesViewModel> {
  /**
   * Each provider is stored unresolved, so nothing is looked up until get() runs.
   */
  private final Provider<CommunityManagementRemote> communitiesRemoteProvider;

  private final Provider<GroupCommunityAvatarRemote> avatarsProvider;

  private final Provider<ChannelRepository> channelRepositoryProvider;

  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<RemoteMessagingRepository> backendProvider;

  /**
   * The parameter order here, in create() and in newInstance must stay aligned, because every call
   * passes arguments by position. Swapping two providers of the same type would go unnoticed by
   * the compiler.
   */
  public CommunitiesViewModel_Factory(Provider<CommunityManagementRemote> communitiesRemoteProvider,
      Provider<GroupCommunityAvatarRemote> avatarsProvider,
      Provider<ChannelRepository> channelRepositoryProvider,
      Provider<PeopleRepository> peopleProvider,
      Provider<RemoteMessagingRepository> backendProvider) {
    this.communitiesRemoteProvider = communitiesRemoteProvider;
    this.avatarsProvider = avatarsProvider;
    this.channelRepositoryProvider = channelRepositoryProvider;
    this.peopleProvider = peopleProvider;
    this.backendProvider = backendProvider;
  }

  @Override
  public CommunitiesViewModel get() {
    // The providers are resolved left to right on every call, so each call yields a new view
    // model. If an earlier provider throws, the later ones are skipped.
    return newInstance(communitiesRemoteProvider.get(), avatarsProvider.get(), channelRepositoryProvider.get(), peopleProvider.get(), backendProvider.get());
  }

  public static CommunitiesViewModel_Factory create(
      Provider<CommunityManagementRemote> communitiesRemoteProvider,
      Provider<GroupCommunityAvatarRemote> avatarsProvider,
      Provider<ChannelRepository> channelRepositoryProvider, Provider<PeopleRepository> peopleProvider,
      Provider<RemoteMessagingRepository> backendProvider) {
    return new CommunitiesViewModel_Factory(communitiesRemoteProvider, avatarsProvider, channelRepositoryProvider, peopleProvider, backendProvider);
  }

  /**
   * Static route to the constructor for callers that already hold all five dependencies.
   */
  public static CommunitiesViewModel newInstance(CommunityManagementRemote communitiesRemote,
      GroupCommunityAvatarRemote avatars, ChannelRepository channelRepository,
      PeopleRepository people, RemoteMessagingRepository backend) {
    return new CommunitiesViewModel(communitiesRemote, avatars, channelRepository, people, backend);
  }
}
