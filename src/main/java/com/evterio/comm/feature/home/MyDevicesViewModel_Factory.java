/*
 * Creates MyDevicesViewModel objects for Dagger. On each get() it draws a device management
 * repository, the local identity manager and the remote messaging repository from their providers.
 * It passes them, in that order, to the view model's constructor through newInstance().
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.domain.repository.DeviceManagementRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MyDevicesViewModel_Factory implements Factory<MyDevicesViewModel> {
  private final Provider<DeviceManagementRepository> repoProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  public MyDevicesViewModel_Factory(Provider<DeviceManagementRepository> repoProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<RemoteMessagingRepository> remoteProvider) {
    this.repoProvider = repoProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.remoteProvider = remoteProvider;
  }

  @Override
  public MyDevicesViewModel get() {
    // A new view model results from every call. The providers are queried left to right, so a
    // failure in the repository provider skips the other two.
    return newInstance(repoProvider.get(), identityManagerProvider.get(), remoteProvider.get());
  }

  public static MyDevicesViewModel_Factory create(
      Provider<DeviceManagementRepository> repoProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<RemoteMessagingRepository> remoteProvider) {
    return new MyDevicesViewModel_Factory(repoProvider, identityManagerProvider, remoteProvider);
  }

  /**
   * Can be called with ready objects; argument order must match the MyDevicesViewModel
   * constructor.
   */
  public static MyDevicesViewModel newInstance(DeviceManagementRepository repo,
      LocalIdentityManager identityManager, RemoteMessagingRepository remote) {
    return new MyDevicesViewModel(repo, identityManager, remote);
  }
}
