/*
 * Builds SupabaseMessagingRepository objects for Dagger from nineteen providers. Eight of them
 * supply remote data sources (auth, profile, device, contact, pairing, conversation, message and
 * receipt). The others supply the realtime connection manager, five Room-style DAOs and the
 * InRange database, plus the configuration validator, the identity manager, the push-token
 * registrar and the raw Supabase client. The providers are stored at construction and only read in
 * get(), so nothing is resolved until a repository is requested. get() and newInstance pass the
 * values in one fixed order that must match the repository constructor. create() mirrors the
 * constructor so a Dagger component can build the factory from its providers.
 */
package com.evterio.comm.data.repository;

import com.evterio.comm.core.push.CommsPushTokenRegistrar;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ChannelMemberDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.data.local.database.InRangeDatabase;
import com.evterio.comm.data.remote.SupabaseConfigurationValidator;
import com.evterio.comm.domain.repository.AuthRemoteDataSource;
import com.evterio.comm.domain.repository.ContactRemoteDataSource;
import com.evterio.comm.domain.repository.ConversationRemoteDataSource;
import com.evterio.comm.domain.repository.DeviceRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;
import com.evterio.comm.domain.repository.PairingRemoteDataSource;
import com.evterio.comm.domain.repository.ProfileRemoteDataSource;
import com.evterio.comm.domain.repository.RealtimeConnectionManager;
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class SupabaseMessagingRepository_Factory implements Factory<SupabaseMessagingRepository> {
  /**
   * The validator is the first constructor argument. It comes before every remote data source in
   * the argument list.
   */
  private final Provider<SupabaseConfigurationValidator> validatorProvider;

  /**
   * Unlike the device-management factory, this authProvider supplies the AuthRemoteDataSource
   * interface, not SupabaseAuthManager.
   */
  private final Provider<AuthRemoteDataSource> authProvider;

  private final Provider<ProfileRemoteDataSource> profileProvider;

  private final Provider<DeviceRemoteDataSource> deviceProvider;

  /**
   * contactsRemoteProvider and pairingRemoteProvider supply the remote data sources.
   * contactsProvider and pairingRequestsProvider further down supply the local DAOs, so keep the
   * two pairs apart when editing the argument lists.
   */
  private final Provider<ContactRemoteDataSource> contactsRemoteProvider;

  private final Provider<PairingRemoteDataSource> pairingRemoteProvider;

  private final Provider<ConversationRemoteDataSource> conversationProvider;

  private final Provider<MessageRemoteDataSource> messagesProvider;

  private final Provider<ReceiptRemoteDataSource> receiptsProvider;

  /**
   * The realtime manager is the last remote-side dependency. Everything after the push registrar
   * is local storage, apart from the final raw client.
   */
  private final Provider<RealtimeConnectionManager> realtimeProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  private final Provider<CommsPushTokenRegistrar> pushTokensProvider;

  /**
   * Despite the plain name, this supplies ContactDao, the local table, and not the remote contact
   * source.
   */
  private final Provider<ContactDao> contactsProvider;

  private final Provider<PairingRequestDao> pairingRequestsProvider;

  private final Provider<ChannelDao> channelsProvider;

  private final Provider<OutboxMessageDao> outboxProvider;

  private final Provider<ChannelMemberDao> membersProvider;

  /**
   * The whole database is passed next to its individual DAOs. The repository therefore receives
   * both the database object and several DAOs taken from that storage layer.
   */
  private final Provider<InRangeDatabase> databaseProvider;

  /**
   * The raw SupabaseClient is the last argument, separate from the remote data-source interfaces
   * above.
   */
  private final Provider<SupabaseClient> supabaseProvider;

  public SupabaseMessagingRepository_Factory(
      Provider<SupabaseConfigurationValidator> validatorProvider,
      Provider<AuthRemoteDataSource> authProvider,
      Provider<ProfileRemoteDataSource> profileProvider,
      Provider<DeviceRemoteDataSource> deviceProvider,
      Provider<ContactRemoteDataSource> contactsRemoteProvider,
      Provider<PairingRemoteDataSource> pairingRemoteProvider,
      Provider<ConversationRemoteDataSource> conversationProvider,
      Provider<MessageRemoteDataSource> messagesProvider,
      Provider<ReceiptRemoteDataSource> receiptsProvider,
      Provider<RealtimeConnectionManager> realtimeProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<ContactDao> contactsProvider, Provider<PairingRequestDao> pairingRequestsProvider,
      Provider<ChannelDao> channelsProvider, Provider<OutboxMessageDao> outboxProvider,
      Provider<ChannelMemberDao> membersProvider, Provider<InRangeDatabase> databaseProvider,
      Provider<SupabaseClient> supabaseProvider) {
    this.validatorProvider = validatorProvider;
    this.authProvider = authProvider;
    this.profileProvider = profileProvider;
    this.deviceProvider = deviceProvider;
    this.contactsRemoteProvider = contactsRemoteProvider;
    this.pairingRemoteProvider = pairingRemoteProvider;
    this.conversationProvider = conversationProvider;
    this.messagesProvider = messagesProvider;
    this.receiptsProvider = receiptsProvider;
    this.realtimeProvider = realtimeProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.pushTokensProvider = pushTokensProvider;
    this.contactsProvider = contactsProvider;
    this.pairingRequestsProvider = pairingRequestsProvider;
    this.channelsProvider = channelsProvider;
    this.outboxProvider = outboxProvider;
    this.membersProvider = membersProvider;
    this.databaseProvider = databaseProvider;
    this.supabaseProvider = supabaseProvider;
  }

  @Override
  public SupabaseMessagingRepository get() {
    // Providers are read left to right in constructor order, one get() each. If a provider throws,
    // the providers after it are never read and no repository is built. Each call to this method
    // produces a new repository instance.
    return newInstance(validatorProvider.get(), authProvider.get(), profileProvider.get(), deviceProvider.get(), contactsRemoteProvider.get(), pairingRemoteProvider.get(), conversationProvider.get(), messagesProvider.get(), receiptsProvider.get(), realtimeProvider.get(), identityManagerProvider.get(), pushTokensProvider.get(), contactsProvider.get(), pairingRequestsProvider.get(), channelsProvider.get(), outboxProvider.get(), membersProvider.get(), databaseProvider.get(), supabaseProvider.get());
  }

  public static SupabaseMessagingRepository_Factory create(
      Provider<SupabaseConfigurationValidator> validatorProvider,
      Provider<AuthRemoteDataSource> authProvider,
      Provider<ProfileRemoteDataSource> profileProvider,
      Provider<DeviceRemoteDataSource> deviceProvider,
      Provider<ContactRemoteDataSource> contactsRemoteProvider,
      Provider<PairingRemoteDataSource> pairingRemoteProvider,
      Provider<ConversationRemoteDataSource> conversationProvider,
      Provider<MessageRemoteDataSource> messagesProvider,
      Provider<ReceiptRemoteDataSource> receiptsProvider,
      Provider<RealtimeConnectionManager> realtimeProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<ContactDao> contactsProvider, Provider<PairingRequestDao> pairingRequestsProvider,
      Provider<ChannelDao> channelsProvider, Provider<OutboxMessageDao> outboxProvider,
      Provider<ChannelMemberDao> membersProvider, Provider<InRangeDatabase> databaseProvider,
      Provider<SupabaseClient> supabaseProvider) {
    // Passes the nineteen providers through in the same order as the constructor. Reordering two
    // providers of different types fails to compile.
    return new SupabaseMessagingRepository_Factory(validatorProvider, authProvider, profileProvider, deviceProvider, contactsRemoteProvider, pairingRemoteProvider, conversationProvider, messagesProvider, receiptsProvider, realtimeProvider, identityManagerProvider, pushTokensProvider, contactsProvider, pairingRequestsProvider, channelsProvider, outboxProvider, membersProvider, databaseProvider, supabaseProvider);
  }

  public static SupabaseMessagingRepository newInstance(
      SupabaseConfigurationValidator validator, AuthRemoteDataSource auth,
      ProfileRemoteDataSource profile, DeviceRemoteDataSource device,
      ContactRemoteDataSource contactsRemote, PairingRemoteDataSource pairingRemote,
      ConversationRemoteDataSource conversation, MessageRemoteDataSource messages,
      ReceiptRemoteDataSource receipts, RealtimeConnectionManager realtime,
      LocalIdentityManager identityManager, CommsPushTokenRegistrar pushTokens,
      ContactDao contacts, PairingRequestDao pairingRequests, ChannelDao channels,
      OutboxMessageDao outbox, ChannelMemberDao members, InRangeDatabase database,
      SupabaseClient supabase) {
    // Direct construction with already-resolved dependencies. It bypasses the providers, so a
    // caller must supply all nineteen values itself.
    return new SupabaseMessagingRepository(validator, auth, profile, device, contactsRemote, pairingRemote, conversation, messages, receipts, realtime, identityManager, pushTokens, contacts, pairingRequests, channels, outbox, members, database, supabase);
  }
}
