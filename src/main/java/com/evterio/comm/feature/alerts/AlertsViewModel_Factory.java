/*
 * Builds AlertsViewModel from nine dependencies: channel, contact, pairing-request and outbox
 * DAOs, a remote messaging repository, a Supabase client, a call history repository, an app update
 * manager and a Context. Each dependency is held as a provider. The instance-level get resolves
 * all nine and hands them to newInstance. The static create and newInstance let the same wiring
 * run with or without a factory object.
 */
package com.evterio.comm.feature.alerts;

import android.content.Context;

import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class AlertsViewModel_Factory implements Factory<AlertsViewModel> {
  /**
   * All nine providers are final and set once in the constructor. Each get call reads every one of
   * them exactly once.
   */
  private final Provider<ChannelDao> channelDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<PairingRequestDao> pairingRequestDaoProvider;

  private final Provider<OutboxMessageDao> outboxDaoProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<CallHistoryRepository> callHistoryProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  private final Provider<Context> contextProvider;

  /**
   * Arguments travel positionally through create, this constructor, get and newInstance. Adding or
   * reordering a dependency therefore means changing all four places in the same order.
   */
  public AlertsViewModel_Factory(Provider<ChannelDao> channelDaoProvider,
      Provider<ContactDao> contactDaoProvider,
      Provider<PairingRequestDao> pairingRequestDaoProvider,
      Provider<OutboxMessageDao> outboxDaoProvider,
      Provider<RemoteMessagingRepository> remoteProvider, Provider<SupabaseClient> supabaseProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<AppUpdateManager> updateManagerProvider, Provider<Context> contextProvider) {
    this.channelDaoProvider = channelDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.pairingRequestDaoProvider = pairingRequestDaoProvider;
    this.outboxDaoProvider = outboxDaoProvider;
    this.remoteProvider = remoteProvider;
    this.supabaseProvider = supabaseProvider;
    this.callHistoryProvider = callHistoryProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AlertsViewModel get() {
    // Providers are resolved left to right. If one throws, construction stops before any later
    // provider is touched and no view model is returned.
    return newInstance(channelDaoProvider.get(), contactDaoProvider.get(), pairingRequestDaoProvider.get(), outboxDaoProvider.get(), remoteProvider.get(), supabaseProvider.get(), callHistoryProvider.get(), updateManagerProvider.get(), contextProvider.get());
  }

  public static AlertsViewModel_Factory create(Provider<ChannelDao> channelDaoProvider,
      Provider<ContactDao> contactDaoProvider,
      Provider<PairingRequestDao> pairingRequestDaoProvider,
      Provider<OutboxMessageDao> outboxDaoProvider,
      Provider<RemoteMessagingRepository> remoteProvider, Provider<SupabaseClient> supabaseProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<AppUpdateManager> updateManagerProvider, Provider<Context> contextProvider) {
    return new AlertsViewModel_Factory(channelDaoProvider, contactDaoProvider, pairingRequestDaoProvider, outboxDaoProvider, remoteProvider, supabaseProvider, callHistoryProvider, updateManagerProvider, contextProvider);
  }

  /**
   * Passes the nine values straight to the AlertsViewModel constructor in the order they arrive.
   */
  public static AlertsViewModel newInstance(ChannelDao channelDao, ContactDao contactDao,
      PairingRequestDao pairingRequestDao, OutboxMessageDao outboxDao,
      RemoteMessagingRepository remote, SupabaseClient supabase, CallHistoryRepository callHistory,
      AppUpdateManager updateManager, Context context) {
    return new AlertsViewModel(channelDao, contactDao, pairingRequestDao, outboxDao, remote, supabase, callHistory, updateManager, context);
  }
}
