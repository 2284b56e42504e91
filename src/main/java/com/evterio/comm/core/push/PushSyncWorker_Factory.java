/*
 * Builds PushSyncWorker instances by combining two per-call values, a Context and
 * WorkerParameters, with fourteen dependencies held as Dagger providers. The constructor, or
 * create, stores the providers once. Each get call then asks every provider for a value and hands
 * everything to newInstance, which calls the PushSyncWorker constructor in a fixed argument order.
 * Nothing is resolved until get runs, so each worker receives whatever the providers return at
 * that moment. The class keeps no state beyond the providers.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.ContactRemoteDataSource;
import com.evterio.comm.domain.repository.ConversationRemoteDataSource;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;
import com.evterio.comm.domain.repository.PairingRemoteDataSource;

import dagger.internal.Provider;

/**
 * Unlike the other factories alongside it, this one does not implement Factory. Its get needs a
 * Context and WorkerParameters that differ for each worker, so they cannot come from the graph,
 * while every other dependency is drawn from the stored providers.
 */
public final class PushSyncWorker_Factory {
  /**
   * The fourteen provider fields are final and read only in get. Their value types are all
   * different, so each provider feeds exactly one worker constructor parameter.
   */
  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<MessageRemoteDataSource> messagesProvider;

  private final Provider<ConversationRemoteDataSource> conversationsProvider;

  private final Provider<ContactRemoteDataSource> contactsRemoteProvider;

  private final Provider<PairingRemoteDataSource> pairingProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ChannelDao> channelDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<PairingRequestDao> pairingDaoProvider;

  private final Provider<AnonIncogNotificationCenter> notificationsProvider;

  private final Provider<PushReceiptAcknowledger> receiptsProvider;

  private final Provider<PushWakeNotificationPoster> wakeNotificationsProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<PushRuntimeState> runtimeProvider;

  public PushSyncWorker_Factory(Provider<SupabaseAuthManager> authProvider,
      Provider<MessageRemoteDataSource> messagesProvider,
      Provider<ConversationRemoteDataSource> conversationsProvider,
      Provider<ContactRemoteDataSource> contactsRemoteProvider,
      Provider<PairingRemoteDataSource> pairingProvider, Provider<MessageDao> messageDaoProvider,
      Provider<ChannelDao> channelDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<PairingRequestDao> pairingDaoProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<PushReceiptAcknowledger> receiptsProvider,
      Provider<PushWakeNotificationPoster> wakeNotificationsProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<PushRuntimeState> runtimeProvider) {
    // No null check is made on the providers, so a null provider surfaces as a
    // NullPointerException when get runs, not at construction.
    this.authProvider = authProvider;
    this.messagesProvider = messagesProvider;
    this.conversationsProvider = conversationsProvider;
    this.contactsRemoteProvider = contactsRemoteProvider;
    this.pairingProvider = pairingProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.channelDaoProvider = channelDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.pairingDaoProvider = pairingDaoProvider;
    this.notificationsProvider = notificationsProvider;
    this.receiptsProvider = receiptsProvider;
    this.wakeNotificationsProvider = wakeNotificationsProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.runtimeProvider = runtimeProvider;
  }

  /**
   * Context and params pass straight through as the first two arguments. Each provider is asked
   * once per call, in field order, so building three workers makes forty-two provider lookups.
   * Whether those lookups return shared objects depends on the providers, not on this class.
   */
  public PushSyncWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, authProvider.get(), messagesProvider.get(), conversationsProvider.get(), contactsRemoteProvider.get(), pairingProvider.get(), messageDaoProvider.get(), channelDaoProvider.get(), contactDaoProvider.get(), pairingDaoProvider.get(), notificationsProvider.get(), receiptsProvider.get(), wakeNotificationsProvider.get(), diagnosticsProvider.get(), runtimeProvider.get());
  }

  /**
   * Forwards to the constructor with the same fourteen providers in the same order. It caches
   * nothing, so each call returns a new factory.
   */
  public static PushSyncWorker_Factory create(Provider<SupabaseAuthManager> authProvider,
      Provider<MessageRemoteDataSource> messagesProvider,
      Provider<ConversationRemoteDataSource> conversationsProvider,
      Provider<ContactRemoteDataSource> contactsRemoteProvider,
      Provider<PairingRemoteDataSource> pairingProvider, Provider<MessageDao> messageDaoProvider,
      Provider<ChannelDao> channelDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<PairingRequestDao> pairingDaoProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<PushReceiptAcknowledger> receiptsProvider,
      Provider<PushWakeNotificationPoster> wakeNotificationsProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<PushRuntimeState> runtimeProvider) {
    return new PushSyncWorker_Factory(authProvider, messagesProvider, conversationsProvider, contactsRemoteProvider, pairingProvider, messageDaoProvider, channelDaoProvider, contactDaoProvider, pairingDaoProvider, notificationsProvider, receiptsProvider, wakeNotificationsProvider, diagnosticsProvider, runtimeProvider);
  }

  /**
   * This is the only place in the class that calls the PushSyncWorker constructor, and get routes
   * through it. A change to that constructor's parameter list must be mirrored here, in get, and
   * in the provider fields.
   */
  public static PushSyncWorker newInstance(Context context, WorkerParameters params,
      SupabaseAuthManager auth, MessageRemoteDataSource messages,
      ConversationRemoteDataSource conversations, ContactRemoteDataSource contactsRemote,
      PairingRemoteDataSource pairing, MessageDao messageDao, ChannelDao channelDao,
      ContactDao contactDao, PairingRequestDao pairingDao,
      AnonIncogNotificationCenter notifications, PushReceiptAcknowledger receipts,
      PushWakeNotificationPoster wakeNotifications, SafeDiagnostics diagnostics,
      PushRuntimeState runtime) {
    return new PushSyncWorker(context, params, auth, messages, conversations, contactsRemote, pairing, messageDao, channelDao, contactDao, pairingDao, notifications, receipts, wakeNotifications, diagnostics, runtime);
  }
}
