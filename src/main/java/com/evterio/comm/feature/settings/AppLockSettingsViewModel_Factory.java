/*
 * Builds AppLockSettingsViewModel instances for the dependency graph. The graph calls create with
 * two providers, and each get call asks both providers for a current value and passes them to
 * newInstance, which runs the view model's constructor. The factory keeps only the providers, so
 * it never caches a view model.
 */
package com.evterio.comm.feature.settings;

import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppLockSettingsViewModel_Factory implements Factory<AppLockSettingsViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SecurePasscodeStore> passcodesProvider;

  public AppLockSettingsViewModel_Factory(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SecurePasscodeStore> passcodesProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.passcodesProvider = passcodesProvider;
  }

  @Override
  public AppLockSettingsViewModel get() {
    // Providers are read in constructor order, the settings repository first and then the passcode
    // store, and a new view model comes back on every call.
    return newInstance(settingsRepositoryProvider.get(), passcodesProvider.get());
  }

  public static AppLockSettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SecurePasscodeStore> passcodesProvider) {
    return new AppLockSettingsViewModel_Factory(settingsRepositoryProvider, passcodesProvider);
  }

  /**
   * Static path that skips the providers, for callers that already hold both dependencies.
   */
  public static AppLockSettingsViewModel newInstance(SettingsRepository settingsRepository,
      SecurePasscodeStore passcodes) {
    return new AppLockSettingsViewModel(settingsRepository, passcodes);
  }
}
