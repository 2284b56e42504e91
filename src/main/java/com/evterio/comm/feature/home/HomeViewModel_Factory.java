/*
 * Builds HomeViewModel instances for Dagger's dependency graph. The eleven providers passed to the
 * constructor or to create() are kept as final fields. Each get() pulls one value from every
 * provider and passes them to newInstance(), which calls the HomeViewModel constructor. The
 * factory keeps no other state, so whether two view models share a repository, DAO, client or
 * Context depends only on how each provider is scoped. newInstance() can also be called directly
 * with ready objects, bypassing the providers.
 */
package com.evterio.comm.feature.home;

import android.content.Context;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.domain.repository.ChannelRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

/**
 * Implements Dagger's Factory so the graph can ask for a HomeViewModel like any other provider;
 * each get() yields a new view model object, and nothing is cached here.
 */
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * All provider fields are set once in the constructor and never reassigned; their order mirrors
   * the parameter order of the HomeViewModel constructor.
   */
  private final Provider<ChannelRepository> repoProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  private final Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider;

  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<ChannelDao> channelDaoProvider;

  private final Provider<PairingRequestDao> pairingRequestDaoProvider;

  private final Provider<OutboxMessageDao> outboxDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  /**
   * Supplies the Android Context passed last to the view model; which Context it is depends on the
   * binding behind this provider, not on this class.
   */
  private final Provider<Context> contextProvider;

  /**
   * Providers are only stored here; none is asked for a value until get() runs, so building the
   * factory creates none of the dependencies.
   */
  public HomeViewModel_Factory(Provider<ChannelRepository> repoProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<ChannelDao> channelDaoProvider,
      Provider<PairingRequestDao> pairingRequestDaoProvider,
      Provider<OutboxMessageDao> outboxDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<AppUpdateManager> updateManagerProvider, Provider<Context> contextProvider) {
    this.repoProvider = repoProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.remoteProvider = remoteProvider;
    this.multiDeviceSyncProvider = multiDeviceSyncProvider;
    this.supabaseProvider = supabaseProvider;
    this.channelDaoProvider = channelDaoProvider;
    this.pairingRequestDaoProvider = pairingRequestDaoProvider;
    this.outboxDaoProvider = outboxDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeViewModel get() {
    // Java evaluates these arguments left to right, so the repository provider is asked first and
    // the Context provider last; if one provider throws, the later ones are never called and no
    // view model is built.
    return newInstance(repoProvider.get(), identityManagerProvider.get(), remoteProvider.get(), multiDeviceSyncProvider.get(), supabaseProvider.get(), channelDaoProvider.get(), pairingRequestDaoProvider.get(), outboxDaoProvider.get(), messageDaoProvider.get(), updateManagerProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor, taking the same eleven providers in
   * the same order.
   */
  public static HomeViewModel_Factory create(Provider<ChannelRepository> repoProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<MultiDeviceChatSyncRepository> multiDeviceSyncProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<ChannelDao> channelDaoProvider,
      Provider<PairingRequestDao> pairingRequestDaoProvider,
      Provider<OutboxMessageDao> outboxDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<AppUpdateManager> updateManagerProvider, Provider<Context> contextProvider) {
    return new HomeViewModel_Factory(repoProvider, identityManagerProvider, remoteProvider, multiDeviceSyncProvider, supabaseProvider, channelDaoProvider, pairingRequestDaoProvider, outboxDaoProvider, messageDaoProvider, updateManagerProvider, contextProvider);
  }

  /**
   * Argument order must match the HomeViewModel constructor, running from the repository through
   * the DAOs and update manager to the Context.
   */
  public static HomeViewModel newInstance(ChannelRepository repo,
      LocalIdentityManager identityManager, RemoteMessagingRepository remote,
      MultiDeviceChatSyncRepository multiDeviceSync, SupabaseClient supabase, ChannelDao channelDao,
      PairingRequestDao pairingRequestDao, OutboxMessageDao outboxDao, MessageDao messageDao,
      AppUpdateManager updateManager, Context context) {
    return new HomeViewModel(repo, identityManager, remote, multiDeviceSync, supabase, channelDao, pairingRequestDao, outboxDao, messageDao, updateManager, context);
  }
}
