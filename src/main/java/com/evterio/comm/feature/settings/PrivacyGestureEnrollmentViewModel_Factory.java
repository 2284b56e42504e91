/*
 * Builds PrivacyGestureEnrollmentViewModel instances for Dagger from five providers: saved state,
 * the gesture store, the passcode store, the settings repository and the external activity guard.
 * create wraps the providers in a factory, and get resolves each provider and hands the values to
 * newInstance, which calls the view model constructor.
 */
package com.evterio.comm.feature.settings;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.PrivacyGestureStore;
import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PrivacyGestureEnrollmentViewModel_Factory implements Factory<PrivacyGestureEnrollmentViewModel> {
  // The provider fields are final and set once in the constructor. No value is fetched until get
  // is called, so building the factory builds none of the dependencies.
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<PrivacyGestureStore> storeProvider;

  private final Provider<SecurePasscodeStore> passcodesProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  public PrivacyGestureEnrollmentViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PrivacyGestureStore> storeProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.storeProvider = storeProvider;
    this.passcodesProvider = passcodesProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
  }

  @Override
  public PrivacyGestureEnrollmentViewModel get() {
    // Each call fetches one value from every provider, in constructor parameter order, and returns
    // a new view model. Whether two calls share a store or repository depends on how those
    // providers are bound, not on this factory.
    return newInstance(savedStateHandleProvider.get(), storeProvider.get(), passcodesProvider.get(), settingsRepositoryProvider.get(), externalActivityGuardProvider.get());
  }

  public static PrivacyGestureEnrollmentViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PrivacyGestureStore> storeProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider) {
    return new PrivacyGestureEnrollmentViewModel_Factory(savedStateHandleProvider, storeProvider, passcodesProvider, settingsRepositoryProvider, externalActivityGuardProvider);
  }

  // Takes dependencies that are already resolved, so callers that hold the objects themselves can
  // skip the providers. Arguments pass through unchanged and in the same order.
  public static PrivacyGestureEnrollmentViewModel newInstance(SavedStateHandle savedStateHandle,
      PrivacyGestureStore store, SecurePasscodeStore passcodes, SettingsRepository settingsRepository,
      ExternalActivityGuard externalActivityGuard) {
    return new PrivacyGestureEnrollmentViewModel(savedStateHandle, store, passcodes, settingsRepository, externalActivityGuard);
  }
}
