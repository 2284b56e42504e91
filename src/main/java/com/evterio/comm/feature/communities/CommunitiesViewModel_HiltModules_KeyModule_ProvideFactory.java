/*
 * Supplies the Boolean map value for CommunitiesViewModel's key by delegating to
 * KeyModule.provide(), which returns true. create() returns one shared instance.
 */
package com.evterio.comm.feature.communities;

import dagger.internal.Factory;

public final class CommunitiesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CommunitiesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CommunitiesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, thread-safely, the first time create() reads it.
   */
  private static final class InstanceHolder {
    static final CommunitiesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CommunitiesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
