/*
 * Builds AuthViewModel instances for the Dagger graph from five providers: an auth repository, a
 * secure passcode store, a recovery verifier, a temporary-lock recovery client and a settings
 * repository. The graph calls create once with the providers, then calls get each time it needs a
 * view model. get asks every provider for a value and hands all five to newInstance, the one place
 * that calls the AuthViewModel constructor. The factory's only state is the five final provider
 * fields.
 */
package com.evterio.comm.feature.auth;

import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.domain.repository.AuthRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SecurePasscodeStore> passcodesProvider;

  private final Provider<PasscodeRecoveryVerifier> recoveryVerifierProvider;

  private final Provider<TemporaryLockRecoveryClient> temporaryRecoveryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<PasscodeRecoveryVerifier> recoveryVerifierProvider,
      Provider<TemporaryLockRecoveryClient> temporaryRecoveryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.passcodesProvider = passcodesProvider;
    this.recoveryVerifierProvider = recoveryVerifierProvider;
    this.temporaryRecoveryProvider = temporaryRecoveryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public AuthViewModel get() {
    // Providers are read in constructor-argument order on every call. Whether a provider returns a
    // new or a shared object depends on how it is bound, not on this factory.
    return newInstance(authRepositoryProvider.get(), passcodesProvider.get(), recoveryVerifierProvider.get(), temporaryRecoveryProvider.get(), settingsRepositoryProvider.get());
  }

  public static AuthViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<PasscodeRecoveryVerifier> recoveryVerifierProvider,
      Provider<TemporaryLockRecoveryClient> temporaryRecoveryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new AuthViewModel_Factory(authRepositoryProvider, passcodesProvider, recoveryVerifierProvider, temporaryRecoveryProvider, settingsRepositoryProvider);
  }

  /**
   * Static, so code that already holds the five dependencies can build a view model without a
   * factory instance. Arguments pass straight through in the same order the AuthViewModel
   * constructor takes them.
   */
  public static AuthViewModel newInstance(AuthRepository authRepository,
      SecurePasscodeStore passcodes, PasscodeRecoveryVerifier recoveryVerifier,
      TemporaryLockRecoveryClient temporaryRecovery, SettingsRepository settingsRepository) {
    return new AuthViewModel(authRepository, passcodes, recoveryVerifier, temporaryRecovery, settingsRepository);
  }
}
