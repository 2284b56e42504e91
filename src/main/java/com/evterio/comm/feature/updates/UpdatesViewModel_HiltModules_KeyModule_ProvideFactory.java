/*
 * Dagger factory for the KeyModule map value. Both get and provide return KeyModule.provide, which
 * is always true. The create method hands out one shared instance, which is built the first time
 * InstanceHolder is accessed.
 */
package com.evterio.comm.feature.updates;

import dagger.internal.Factory;

public final class UpdatesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UpdatesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UpdatesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final UpdatesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UpdatesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
