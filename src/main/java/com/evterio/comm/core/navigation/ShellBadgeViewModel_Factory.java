/*
 * Builds ShellBadgeViewModel instances for Dagger from eight dependencies: DAOs for channels,
 * pairing requests and outbox messages, a RemoteMessagingRepository, a CallHistoryRepository, a
 * SupabaseClient, a HomePagePreference and an Android Context. The constructor and create only
 * store the providers. get resolves all eight, and newInstance forwards them in the same fixed
 * order to the ShellBadgeViewModel constructor.
 */
package com.evterio.comm.core.navigation;

import android.content.Context;

import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ShellBadgeViewModel_Factory implements Factory<ShellBadgeViewModel> {
  // The eight provider fields are declared in the same order as the ShellBadgeViewModel
  // constructor parameters, which is also the order get queries them in.
  private final Provider<ChannelDao> channelDaoProvider;

  private final Provider<PairingRequestDao> pairingRequestDaoProvider;

  private final Provider<OutboxMessageDao> outboxMessageDaoProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  private final Provider<CallHistoryRepository> callHistoryProvider;

  // Supplies the value passed as the constructor's supabase parameter, the sixth argument.
  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<HomePagePreference> homePagePreferenceProvider;

  private final Provider<Context> contextProvider;

  public ShellBadgeViewModel_Factory(Provider<ChannelDao> channelDaoProvider,
      Provider<PairingRequestDao> pairingRequestDaoProvider,
      Provider<OutboxMessageDao> outboxMessageDaoProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<SupabaseClient> supabaseProvider,
      Provider<HomePagePreference> homePagePreferenceProvider, Provider<Context> contextProvider) {
    this.channelDaoProvider = channelDaoProvider;
    this.pairingRequestDaoProvider = pairingRequestDaoProvider;
    this.outboxMessageDaoProvider = outboxMessageDaoProvider;
    this.remoteProvider = remoteProvider;
    this.callHistoryProvider = callHistoryProvider;
    this.supabaseProvider = supabaseProvider;
    this.homePagePreferenceProvider = homePagePreferenceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ShellBadgeViewModel get() {
    // Queries the channel, pairing-request and outbox DAOs first, then the remote and call-history
    // repositories, the Supabase client, the home page preference and finally the Context. If any
    // provider throws, the ones queried before it have already run but no view model is built.
    // Each successful call returns a new ShellBadgeViewModel.
    return newInstance(channelDaoProvider.get(), pairingRequestDaoProvider.get(), outboxMessageDaoProvider.get(), remoteProvider.get(), callHistoryProvider.get(), supabaseProvider.get(), homePagePreferenceProvider.get(), contextProvider.get());
  }

  public static ShellBadgeViewModel_Factory create(Provider<ChannelDao> channelDaoProvider,
      Provider<PairingRequestDao> pairingRequestDaoProvider,
      Provider<OutboxMessageDao> outboxMessageDaoProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<SupabaseClient> supabaseProvider,
      Provider<HomePagePreference> homePagePreferenceProvider, Provider<Context> contextProvider) {
    return new ShellBadgeViewModel_Factory(channelDaoProvider, pairingRequestDaoProvider, outboxMessageDaoProvider, remoteProvider, callHistoryProvider, supabaseProvider, homePagePreferenceProvider, contextProvider);
  }

  // Builds the view model from eight values already in hand, with no providers involved; callers
  // must pass them in the constructor's order.
  public static ShellBadgeViewModel newInstance(ChannelDao channelDao,
      PairingRequestDao pairingRequestDao, OutboxMessageDao outboxMessageDao,
      RemoteMessagingRepository remote, CallHistoryRepository callHistory,
      SupabaseClient supabase, HomePagePreference homePagePreference, Context context) {
    return new ShellBadgeViewModel(channelDao, pairingRequestDao, outboxMessageDao, remote, callHistory, supabase, homePagePreference, context);
  }
}
