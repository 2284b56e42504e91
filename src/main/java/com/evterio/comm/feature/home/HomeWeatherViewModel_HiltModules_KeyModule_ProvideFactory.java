/*
 * Wraps KeyModule.provide() as a Dagger Factory of Boolean. create() hands back one shared
 * instance, and get() boxes the constant true that the module returns.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

public final class HomeWeatherViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HomeWeatherViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HomeWeatherViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class once, on the first create() call, so one factory
   * instance is built lazily.
   */
  private static final class InstanceHolder {
    static final HomeWeatherViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HomeWeatherViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
