/*
 * Holds the WaypointDrawerViewModel class name as a string, used as the key for the KeyModule lazy
 * class-keyed map entry.
 */
package com.evterio.comm.feature.waypoints;

public final class WaypointDrawerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.waypoints.WaypointDrawerViewModel";

  static WaypointDrawerViewModel keepFieldType;
}
