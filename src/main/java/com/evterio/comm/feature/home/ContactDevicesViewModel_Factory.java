/*
 * Builds ContactDevicesViewModel instances for Dagger from a SavedStateHandle and a
 * DeviceManagementRepository. Both providers are stored once. Each get() resolves them and passes
 * the values to newInstance, which calls the constructor.
 */
package com.evterio.comm.feature.home;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.domain.repository.DeviceManagementRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class ContactDevicesViewModel_Factory implements Factory<ContactDevicesViewModel> {
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<DeviceManagementRepository> repoProvider;

  public ContactDevicesViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<DeviceManagementRepository> repoProvider) {
    this.savedProvider = savedProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public ContactDevicesViewModel get() {
    // Resolves saved before repo on every call and builds a new ViewModel each time. The argument
    // order must match the constructor's parameters.
    return newInstance(savedProvider.get(), repoProvider.get());
  }

  public static ContactDevicesViewModel_Factory create(Provider<SavedStateHandle> savedProvider,
      Provider<DeviceManagementRepository> repoProvider) {
    return new ContactDevicesViewModel_Factory(savedProvider, repoProvider);
  }

  // Takes already resolved values, so callers holding both can skip the providers.
  public static ContactDevicesViewModel newInstance(SavedStateHandle saved,
      DeviceManagementRepository repo) {
    return new ContactDevicesViewModel(saved, repo);
  }
}
