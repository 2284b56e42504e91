/*
 * Exposes KeyModule's constant true flag as a Dagger Factory of Boolean. It shares one stateless
 * instance across all callers.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class HomeSecurityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HomeSecurityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is initialized only on first access, so the shared instance is created
    // lazily, and JVM class initialization keeps that creation thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HomeSecurityViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final HomeSecurityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HomeSecurityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
