/*
 * Exposes KeyModule's constant true for InRangeAccountViewModel as a Factory of Boolean. create
 * returns a single shared instance, because the factory carries no state.
 */
package com.evterio.comm.feature.auth;

import dagger.internal.Factory;

public final class InRangeAccountViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InRangeAccountViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InRangeAccountViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this class on first use, so INSTANCE is created once, thread-safely, on
   * the first create call.
   */
  private static final class InstanceHolder {
    static final InRangeAccountViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InRangeAccountViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
