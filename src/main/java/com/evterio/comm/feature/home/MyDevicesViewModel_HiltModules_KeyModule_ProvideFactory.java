/*
 * Exposes MyDevicesViewModel_HiltModules.KeyModule.provide() as a Dagger Factory of Boolean.
 * create() returns one shared instance held by a nested class, and get() returns the module's
 * constant true, boxed.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

public final class MyDevicesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MyDevicesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MyDevicesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final MyDevicesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MyDevicesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
