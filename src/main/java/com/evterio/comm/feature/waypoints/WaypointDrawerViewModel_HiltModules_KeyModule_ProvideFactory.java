/*
 * Dagger factory for the KeyModule map value of WaypointDrawerViewModel. Both get and provide
 * forward to KeyModule.provide and so always return true. The create method returns one shared
 * instance, which is built on first access to InstanceHolder.
 */
package com.evterio.comm.feature.waypoints;

import dagger.internal.Factory;

public final class WaypointDrawerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WaypointDrawerViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WaypointDrawerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WaypointDrawerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WaypointDrawerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
