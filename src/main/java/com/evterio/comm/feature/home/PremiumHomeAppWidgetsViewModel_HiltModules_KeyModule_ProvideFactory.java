/*
 * Exposes the key module's provide result as a Factory of Boolean, and hands out one shared
 * factory instance that is created lazily.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

public final class PremiumHomeAppWidgetsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive boolean from provide into a Boolean on every call.
    return provide();
  }

  public static PremiumHomeAppWidgetsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is initialized only on its first access, so the single instance is built
    // once, and JVM class initialization makes that step thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PremiumHomeAppWidgetsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PremiumHomeAppWidgetsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PremiumHomeAppWidgetsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
