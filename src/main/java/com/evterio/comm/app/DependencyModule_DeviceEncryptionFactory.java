/*
 * Dagger factory exposing DeviceEncryptionManager from the same RealMessageCryptoManager type that
 * the crypto factory uses, so one implementation class serves both bindings through
 * DependencyModule.deviceEncryption.
 */
package com.evterio.comm.app;

import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.RealMessageCryptoManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies DeviceEncryptionManager by passing the provider's RealMessageCryptoManager to
 * DependencyModule.deviceEncryption.
 */
public final class DependencyModule_DeviceEncryptionFactory implements Factory<DeviceEncryptionManager> {
  private final Provider<RealMessageCryptoManager> implProvider;

  public DependencyModule_DeviceEncryptionFactory(Provider<RealMessageCryptoManager> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public DeviceEncryptionManager get() {
    // Whether the crypto and device-encryption bindings share one instance depends on how the
    // provider for RealMessageCryptoManager is scoped; this factory only forwards what it gets.
    return deviceEncryption(implProvider.get());
  }

  public static DependencyModule_DeviceEncryptionFactory create(
      Provider<RealMessageCryptoManager> implProvider) {
    return new DependencyModule_DeviceEncryptionFactory(implProvider);
  }

  public static DeviceEncryptionManager deviceEncryption(RealMessageCryptoManager impl) {
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.deviceEncryption(impl));
  }
}
