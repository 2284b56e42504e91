/*
 * Holds the WaypointDrawerViewModel class name as a string, used as the key for the BindsModule
 * lazy class-keyed map entry.
 */
package com.evterio.comm.feature.waypoints;

public final class WaypointDrawerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.waypoints.WaypointDrawerViewModel";

  static WaypointDrawerViewModel keepFieldType;
}
