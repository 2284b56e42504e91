/*
 * Builds AnonIncogNotificationCenter objects for Dagger by holding one Provider per constructor
 * argument and resolving them only when an instance is requested. The graph calls create once with
 * the eleven providers, then calls get whenever it needs a notification center. get pulls a value
 * from each provider in constructor order and hands them to newInstance, which calls the
 * constructor directly. No instance is cached here, so each get yields a new center.
 */
package com.evterio.comm.core.notifications;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.LocalIdentityDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.CryptoManager;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AnonIncogNotificationCenter_Factory implements Factory<AnonIncogNotificationCenter> {
  /**
   * Each field is a Provider rather than a resolved value, so dependencies are looked up at get
   * time, not when the factory is built. The fields mirror the constructor's parameter order.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesProvider;

  private final Provider<ChannelDao> channelDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<CryptoManager> cryptoProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityDao> identityDaoProvider;

  private final Provider<MessageAlertLedger> alertLedgerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public AnonIncogNotificationCenter_Factory(Provider<Context> contextProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<ChannelDao> channelDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<CryptoManager> cryptoProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityDao> identityDaoProvider,
      Provider<MessageAlertLedger> alertLedgerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.chatPreferencesProvider = chatPreferencesProvider;
    this.channelDaoProvider = channelDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.cryptoProvider = cryptoProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.authProvider = authProvider;
    this.identityDaoProvider = identityDaoProvider;
    this.alertLedgerProvider = alertLedgerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  /**
   * Every provider is asked again on each call, so an unscoped provider gives every new center its
   * own dependency. All eleven parameter types differ, so a misordered argument here fails to
   * compile instead of wiring the wrong object.
   */
  @Override
  public AnonIncogNotificationCenter get() {
    return newInstance(contextProvider.get(), chatPreferencesProvider.get(), channelDaoProvider.get(), contactDaoProvider.get(), messageDaoProvider.get(), cryptoProvider.get(), diagnosticsProvider.get(), authProvider.get(), identityDaoProvider.get(), alertLedgerProvider.get(), settingsRepositoryProvider.get());
  }

  /**
   * Static entry point for building the factory. It does no null checks on the providers, so a
   * null provider only fails later, when get dereferences it.
   */
  public static AnonIncogNotificationCenter_Factory create(Provider<Context> contextProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider,
      Provider<ChannelDao> channelDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<CryptoManager> cryptoProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityDao> identityDaoProvider,
      Provider<MessageAlertLedger> alertLedgerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new AnonIncogNotificationCenter_Factory(contextProvider, chatPreferencesProvider, channelDaoProvider, contactDaoProvider, messageDaoProvider, cryptoProvider, diagnosticsProvider, authProvider, identityDaoProvider, alertLedgerProvider, settingsRepositoryProvider);
  }

  /**
   * Lets a caller that already holds resolved dependencies build a center without going through
   * providers. get uses it too, so constructor changes only need to be mirrored here and in get.
   */
  public static AnonIncogNotificationCenter newInstance(Context context,
      ChatPreferencesStore chatPreferences, ChannelDao channelDao, ContactDao contactDao,
      MessageDao messageDao, CryptoManager crypto, SafeDiagnostics diagnostics,
      SupabaseAuthManager auth, LocalIdentityDao identityDao, MessageAlertLedger alertLedger,
      SettingsRepository settingsRepository) {
    return new AnonIncogNotificationCenter(context, chatPreferences, channelDao, contactDao, messageDao, crypto, diagnostics, auth, identityDao, alertLedger, settingsRepository);
  }
}
