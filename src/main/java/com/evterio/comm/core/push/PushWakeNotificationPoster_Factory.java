/*
 * Supplies PushWakeNotificationPoster instances through Dagger. The constructor keeps eight
 * providers, and each get call asks every one for a value and passes the results to newInstance,
 * which invokes the poster's constructor. create is a static route to the same constructor, and
 * newInstance also serves callers that already hold the concrete objects.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import com.evterio.comm.core.notifications.MessageAlertLedger;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.LocalIdentityDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Because Factory extends Provider, an instance can be passed wherever a Provider of
 * PushWakeNotificationPoster is expected, such as the wakeNotificationsProvider argument of
 * PushSyncWorker_Factory.
 */
public final class PushWakeNotificationPoster_Factory implements Factory<PushWakeNotificationPoster> {
  /**
   * Here Context comes from the graph through a provider, whereas the worker factory receives it
   * as a per-call argument.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<ChannelDao> channelDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityDao> identityDaoProvider;

  private final Provider<MessageAlertLedger> alertLedgerProvider;

  public PushWakeNotificationPoster_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider, Provider<ChannelDao> channelDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<LocalIdentityDao> identityDaoProvider,
      Provider<MessageAlertLedger> alertLedgerProvider) {
    // Providers are stored without checks, so a null one fails only later, inside get.
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.channelDaoProvider = channelDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.chatPreferencesProvider = chatPreferencesProvider;
    this.authProvider = authProvider;
    this.identityDaoProvider = identityDaoProvider;
    this.alertLedgerProvider = alertLedgerProvider;
  }

  /**
   * Nothing is cached: every call resolves all eight providers again and constructs a fresh
   * poster. Sharing one poster therefore depends on how the binding or its providers are scoped.
   */
  @Override
  public PushWakeNotificationPoster get() {
    return newInstance(contextProvider.get(), settingsProvider.get(), channelDaoProvider.get(), messageDaoProvider.get(), chatPreferencesProvider.get(), authProvider.get(), identityDaoProvider.get(), alertLedgerProvider.get());
  }

  public static PushWakeNotificationPoster_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider, Provider<ChannelDao> channelDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<LocalIdentityDao> identityDaoProvider,
      Provider<MessageAlertLedger> alertLedgerProvider) {
    return new PushWakeNotificationPoster_Factory(contextProvider, settingsProvider, channelDaoProvider, messageDaoProvider, chatPreferencesProvider, authProvider, identityDaoProvider, alertLedgerProvider);
  }

  /**
   * Argument order must match the poster's constructor, and get relies on this order when it
   * forwards the eight resolved values.
   */
  public static PushWakeNotificationPoster newInstance(Context context,
      SettingsRepository settings, ChannelDao channelDao, MessageDao messageDao,
      ChatPreferencesStore chatPreferences, SupabaseAuthManager auth, LocalIdentityDao identityDao,
      MessageAlertLedger alertLedger) {
    return new PushWakeNotificationPoster(context, settings, channelDao, messageDao, chatPreferences, auth, identityDao, alertLedger);
  }
}
