/*
 * Builds SecurityViewModel from four dependencies: a LocalIdentityManager, a SettingsRepository, a
 * RemoteMessagingRepository and an AndroidKeystoreManager. The factory holds a provider for each
 * one, and get() resolves all four and forwards them to newInstance, which calls the constructor.
 * Nothing is resolved while the factory is being built, so creating a factory triggers none of
 * these dependencies.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.core.security.AndroidKeystoreManager;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SecurityViewModel_Factory implements Factory<SecurityViewModel> {
  /**
   * The four provider fields are final and are set only by the constructor, so one factory always
   * resolves from the same providers.
   */
  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  private final Provider<AndroidKeystoreManager> keystoreProvider;

  public SecurityViewModel_Factory(Provider<LocalIdentityManager> identityProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<AndroidKeystoreManager> keystoreProvider) {
    this.identityProvider = identityProvider;
    this.settingsProvider = settingsProvider;
    this.remoteProvider = remoteProvider;
    this.keystoreProvider = keystoreProvider;
  }

  @Override
  public SecurityViewModel get() {
    // Each call resolves the providers in argument order (identity, settings, remote, then
    // keystore) and returns a new SecurityViewModel; if any provider throws, no view model is
    // built.
    return newInstance(identityProvider.get(), settingsProvider.get(), remoteProvider.get(), keystoreProvider.get());
  }

  public static SecurityViewModel_Factory create(
      Provider<LocalIdentityManager> identityProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<RemoteMessagingRepository> remoteProvider,
      Provider<AndroidKeystoreManager> keystoreProvider) {
    // This simply wraps the constructor so that callers can build the factory from a static
    // method.
    return new SecurityViewModel_Factory(identityProvider, settingsProvider, remoteProvider, keystoreProvider);
  }

  /**
   * Accepts dependencies that are already resolved, in the same order as SecurityViewModel's
   * constructor, and passes them through unchanged.
   */
  public static SecurityViewModel newInstance(LocalIdentityManager identity,
      SettingsRepository settings, RemoteMessagingRepository remote,
      AndroidKeystoreManager keystore) {
    return new SecurityViewModel(identity, settings, remote, keystore);
  }
}
