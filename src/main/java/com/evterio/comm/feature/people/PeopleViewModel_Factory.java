/*
 * Builds PeopleViewModel instances for Dagger from nine providers, one per constructor argument.
 * The constructor and create only store the providers, so no dependency is built when the factory
 * is made. Each call to get asks every provider for a value and passes the results to newInstance,
 * which calls the constructor. Because get resolves the providers again on every call, whether two
 * view models share a repository or client depends on each provider's own scope, not on this
 * factory.
 */
package com.evterio.comm.feature.people;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.domain.repository.CallRemoteDataSource;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class PeopleViewModel_Factory implements Factory<PeopleViewModel> {
  /**
   * Providers are held rather than their values, so nothing is resolved until get runs; the nine
   * fields line up with the PeopleViewModel constructor parameters.
   */
  private final Provider<PeopleRepository> repoProvider;

  private final Provider<ChannelRepository> channelsProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<IdentityPairingRemoteDataSource> identityPairingProvider;

  private final Provider<CallRemoteDataSource> callsProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<RemoteMessagingRepository> backendProvider;

  private final Provider<SupabaseClient> clientProvider;

  public PeopleViewModel_Factory(Provider<PeopleRepository> repoProvider,
      Provider<ChannelRepository> channelsProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<IdentityPairingRemoteDataSource> identityPairingProvider,
      Provider<CallRemoteDataSource> callsProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<RemoteMessagingRepository> backendProvider,
      Provider<SupabaseClient> clientProvider) {
    this.repoProvider = repoProvider;
    this.channelsProvider = channelsProvider;
    this.identityProvider = identityProvider;
    this.identityPairingProvider = identityPairingProvider;
    this.callsProvider = callsProvider;
    this.chatPreferencesProvider = chatPreferencesProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.backendProvider = backendProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public PeopleViewModel get() {
    // Providers are called left to right in constructor order; if one throws, the ones after it
    // are not called and no view model is made.
    return newInstance(repoProvider.get(), channelsProvider.get(), identityProvider.get(), identityPairingProvider.get(), callsProvider.get(), chatPreferencesProvider.get(), settingsRepositoryProvider.get(), backendProvider.get(), clientProvider.get());
  }

  /**
   * Only wraps the constructor and touches no provider, so it can run before any of the
   * dependencies can be built.
   */
  public static PeopleViewModel_Factory create(Provider<PeopleRepository> repoProvider,
      Provider<ChannelRepository> channelsProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<IdentityPairingRemoteDataSource> identityPairingProvider,
      Provider<CallRemoteDataSource> callsProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<RemoteMessagingRepository> backendProvider,
      Provider<SupabaseClient> clientProvider) {
    return new PeopleViewModel_Factory(repoProvider, channelsProvider, identityProvider, identityPairingProvider, callsProvider, chatPreferencesProvider, settingsRepositoryProvider, backendProvider, clientProvider);
  }

  /**
   * Calls the constructor directly with dependencies already in hand; the argument order here must
   * match the PeopleViewModel constructor exactly, since several parameters would be swapped
   * silently only if their types agreed.
   */
  public static PeopleViewModel newInstance(PeopleRepository repo, ChannelRepository channels,
      LocalIdentityManager identity, IdentityPairingRemoteDataSource identityPairing,
      CallRemoteDataSource calls, ChatPreferencesStore chatPreferences,
      SettingsRepository settingsRepository, RemoteMessagingRepository backend,
      SupabaseClient client) {
    return new PeopleViewModel(repo, channels, identity, identityPairing, calls, chatPreferences, settingsRepository, backend, client);
  }
}
