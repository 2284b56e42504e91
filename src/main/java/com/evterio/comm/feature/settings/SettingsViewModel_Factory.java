/*
 * Builds SettingsViewModel instances for Dagger from thirteen providers. They cover settings
 * storage, local identity, the outbox DAO and remote messaging. They also cover presence, app
 * updates, diagnostics, push tokens, push health and runtime state, notifications, the home page
 * preference and an Android Context. create stores the providers in a factory, and get resolves
 * all of them and passes the values to newInstance, which calls the view model constructor.
 * Nothing is cached between calls.
 */
package com.evterio.comm.feature.settings;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.navigation.HomePagePreference;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.core.presence.PresenceManager;
import com.evterio.comm.core.push.CommsPushHealthProbe;
import com.evterio.comm.core.push.CommsPushTokenRegistrar;
import com.evterio.comm.core.push.PushRuntimeState;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.update.AppUpdateManager;
import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // The thirteen provider fields match the view model constructor's parameters one to one. Adding
  // or reordering a dependency means changing these fields, both constructors' parameter lists,
  // get and newInstance together, or the call sites no longer match.
  private final Provider<SettingsRepository> repoProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  private final Provider<OutboxMessageDao> outboxProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  private final Provider<PresenceManager> presenceProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<CommsPushTokenRegistrar> pushTokensProvider;

  private final Provider<CommsPushHealthProbe> pushHealthProvider;

  private final Provider<PushRuntimeState> pushRuntimeStateProvider;

  private final Provider<AnonIncogNotificationCenter> notificationCenterProvider;

  private final Provider<HomePagePreference> homePagePreferenceProvider;

  // Holds the provider for the Context handed to the view model. Which Context it supplies is
  // decided by its binding, not by this factory.
  private final Provider<Context> contextProvider;

  // Only stores the providers and resolves no dependency here, so constructing the factory
  // triggers no dependency's side effects.
  public SettingsViewModel_Factory(Provider<SettingsRepository> repoProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<OutboxMessageDao> outboxProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<PresenceManager> presenceProvider, Provider<AppUpdateManager> updateManagerProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<CommsPushHealthProbe> pushHealthProvider,
      Provider<PushRuntimeState> pushRuntimeStateProvider,
      Provider<AnonIncogNotificationCenter> notificationCenterProvider,
      Provider<HomePagePreference> homePagePreferenceProvider,
      Provider<Context> contextProvider) {
    this.repoProvider = repoProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.outboxProvider = outboxProvider;
    this.remoteProvider = remoteProvider;
    this.presenceProvider = presenceProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.pushTokensProvider = pushTokensProvider;
    this.pushHealthProvider = pushHealthProvider;
    this.pushRuntimeStateProvider = pushRuntimeStateProvider;
    this.notificationCenterProvider = notificationCenterProvider;
    this.homePagePreferenceProvider = homePagePreferenceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Resolves every provider on each call, in parameter order, and returns a new
    // SettingsViewModel. If any provider throws, construction stops before the view model exists.
    return newInstance(repoProvider.get(), identityManagerProvider.get(), outboxProvider.get(), remoteProvider.get(), presenceProvider.get(), updateManagerProvider.get(), diagnosticsProvider.get(), pushTokensProvider.get(), pushHealthProvider.get(), pushRuntimeStateProvider.get(), notificationCenterProvider.get(), homePagePreferenceProvider.get(), contextProvider.get());
  }

  // Static entry point that returns a new factory wrapping the given providers on every call
  // rather than a shared one.
  public static SettingsViewModel_Factory create(Provider<SettingsRepository> repoProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<OutboxMessageDao> outboxProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<PresenceManager> presenceProvider, Provider<AppUpdateManager> updateManagerProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<CommsPushHealthProbe> pushHealthProvider,
      Provider<PushRuntimeState> pushRuntimeStateProvider,
      Provider<AnonIncogNotificationCenter> notificationCenterProvider,
      Provider<HomePagePreference> homePagePreferenceProvider,
      Provider<Context> contextProvider) {
    return new SettingsViewModel_Factory(repoProvider, identityManagerProvider, outboxProvider, remoteProvider, presenceProvider, updateManagerProvider, diagnosticsProvider, pushTokensProvider, pushHealthProvider, pushRuntimeStateProvider, notificationCenterProvider, homePagePreferenceProvider, contextProvider);
  }

  // Direct construction path from resolved objects, used by get and open to callers that already
  // hold the dependencies. Values pass through in the same order without checks, so null arguments
  // reach the view model constructor as they are.
  public static SettingsViewModel newInstance(SettingsRepository repo,
      LocalIdentityManager identityManager, OutboxMessageDao outbox,
      RemoteMessagingRepository remote, PresenceManager presence, AppUpdateManager updateManager,
      SafeDiagnostics diagnostics, CommsPushTokenRegistrar pushTokens,
      CommsPushHealthProbe pushHealth, PushRuntimeState pushRuntimeState,
      AnonIncogNotificationCenter notificationCenter, HomePagePreference homePagePreference,
      Context context) {
    return new SettingsViewModel(repo, identityManager, outbox, remote, presence, updateManager, diagnostics, pushTokens, pushHealth, pushRuntimeState, notificationCenter, homePagePreference, context);
  }
}
