/*
 * Exposes KeyModule's constant true as a Factory<Boolean>. One stateless instance is shared by all
 * callers.
 */
package com.evterio.comm.feature.alerts;

import dagger.internal.Factory;

public final class CrossAppAlertDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CrossAppAlertDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class defers creating the single instance until create first runs. Class
    // initialization guarantees that setup happens once, even across threads.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CrossAppAlertDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CrossAppAlertDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CrossAppAlertDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
