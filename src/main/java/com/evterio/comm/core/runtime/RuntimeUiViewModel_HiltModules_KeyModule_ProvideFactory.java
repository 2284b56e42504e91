/*
 * Dagger factory for KeyModule's Boolean entry. get and provide both return KeyModule.provide(),
 * which is always true, and create returns one shared instance that the nested holder class builds
 * on first use.
 */
package com.evterio.comm.core.runtime;

import dagger.internal.Factory;

public final class RuntimeUiViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RuntimeUiViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RuntimeUiViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RuntimeUiViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RuntimeUiViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
