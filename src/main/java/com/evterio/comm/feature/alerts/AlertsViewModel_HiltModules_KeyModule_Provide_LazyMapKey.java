/*
 * Records AlertsViewModel's class name as the string form of the key-module map key.
 */
package com.evterio.comm.feature.alerts;

public final class AlertsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AlertsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.alerts.AlertsViewModel";
}
