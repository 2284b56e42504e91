/*
 * Builds GymDatesViewModel instances for Dagger from five dependencies. The constructor or create
 * stores one provider per dependency, get() resolves all five, and newInstance calls the ViewModel
 * constructor directly. The argument order in get() and newInstance must match the constructor's
 * parameter order: client, people, channels, messages, identity. Reordering or adding a
 * constructor parameter therefore needs the same change in the fields, both factory methods and
 * get().
 */
package com.evterio.comm.feature.gymdates;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.MessageRepository;
import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class GymDatesViewModel_Factory implements Factory<GymDatesViewModel> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<ChannelRepository> channelsProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  public GymDatesViewModel_Factory(Provider<SupabaseClient> clientProvider,
      Provider<PeopleRepository> peopleProvider, Provider<ChannelRepository> channelsProvider,
      Provider<MessageRepository> messagesProvider,
      Provider<LocalIdentityManager> identityProvider) {
    this.clientProvider = clientProvider;
    this.peopleProvider = peopleProvider;
    this.channelsProvider = channelsProvider;
    this.messagesProvider = messagesProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public GymDatesViewModel get() {
    // Resolves the providers left to right on each call and returns a new ViewModel each time,
    // with nothing cached in this factory.
    return newInstance(clientProvider.get(), peopleProvider.get(), channelsProvider.get(), messagesProvider.get(), identityProvider.get());
  }

  public static GymDatesViewModel_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<PeopleRepository> peopleProvider, Provider<ChannelRepository> channelsProvider,
      Provider<MessageRepository> messagesProvider,
      Provider<LocalIdentityManager> identityProvider) {
    return new GymDatesViewModel_Factory(clientProvider, peopleProvider, channelsProvider, messagesProvider, identityProvider);
  }

  // Takes already resolved dependencies, so a caller that holds all five can build the ViewModel
  // without going through providers.
  public static GymDatesViewModel newInstance(SupabaseClient client, PeopleRepository people,
      ChannelRepository channels, MessageRepository messages, LocalIdentityManager identity) {
    return new GymDatesViewModel(client, people, channels, messages, identity);
  }
}
