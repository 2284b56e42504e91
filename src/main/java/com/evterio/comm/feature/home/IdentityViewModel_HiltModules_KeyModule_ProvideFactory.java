/*
 * Exposes IdentityViewModel_HiltModules.KeyModule.provide() as a Dagger Factory of Boolean; get()
 * returns the module's constant true, boxed.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

public final class IdentityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IdentityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IdentityViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this nested class once, when create() first reads INSTANCE, so all callers
   * share one factory.
   */
  private static final class InstanceHolder {
    static final IdentityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IdentityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
