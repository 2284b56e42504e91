/*
 * Builds ForceNewLockViewModel instances from three providers: a secure passcode store, a settings
 * repository and an auth repository. create stores the providers once, and each get call reads a
 * value from every provider and passes them to newInstance. The factory keeps no state beyond
 * those three final fields.
 */
package com.evterio.comm.feature.auth;

import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.domain.repository.AuthRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ForceNewLockViewModel_Factory implements Factory<ForceNewLockViewModel> {
  private final Provider<SecurePasscodeStore> passcodesProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public ForceNewLockViewModel_Factory(Provider<SecurePasscodeStore> passcodesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.passcodesProvider = passcodesProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public ForceNewLockViewModel get() {
    // Argument order here is passcodes, settings, auth, which differs from AuthViewModel's order,
    // so it must be kept in line with the ForceNewLockViewModel constructor.
    return newInstance(passcodesProvider.get(), settingsRepositoryProvider.get(), authRepositoryProvider.get());
  }

  public static ForceNewLockViewModel_Factory create(
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new ForceNewLockViewModel_Factory(passcodesProvider, settingsRepositoryProvider, authRepositoryProvider);
  }

  /**
   * Static entry point for callers that already hold the three dependencies; it only forwards them
   * to the constructor.
   */
  public static ForceNewLockViewModel newInstance(SecurePasscodeStore passcodes,
      SettingsRepository settingsRepository, AuthRepository authRepository) {
    return new ForceNewLockViewModel(passcodes, settingsRepository, authRepository);
  }
}
