/*
 * Exposes KeyModule's constant true as a Factory<Boolean>. create() returns one shared instance
 * from InstanceHolder, which class initialization builds on first use.
 */
package com.evterio.comm.feature.call;

import dagger.internal.Factory;

public final class CallsV2ViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallsV2ViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallsV2ViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallsV2ViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallsV2ViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
