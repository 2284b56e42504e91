/*
 * Builds DevicesViewModel instances for Dagger from a single DeviceRepository provider. get()
 * resolves the provider on each call and passes the result to newInstance, which calls the
 * constructor. newInstance can also be called directly with a repository already in hand.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.domain.repository.DeviceRepository;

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
public final class DevicesViewModel_Factory implements Factory<DevicesViewModel> {
  private final Provider<DeviceRepository> repoProvider;

  public DevicesViewModel_Factory(Provider<DeviceRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public DevicesViewModel get() {
    // Nothing is cached, so every call returns a new ViewModel.
    return newInstance(repoProvider.get());
  }

  public static DevicesViewModel_Factory create(Provider<DeviceRepository> repoProvider) {
    return new DevicesViewModel_Factory(repoProvider);
  }

  public static DevicesViewModel newInstance(DeviceRepository repo) {
    return new DevicesViewModel(repo);
  }
}
