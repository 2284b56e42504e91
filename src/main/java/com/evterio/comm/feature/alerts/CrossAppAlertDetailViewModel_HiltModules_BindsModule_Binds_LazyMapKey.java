/*
 * Holds CrossAppAlertDetailViewModel's class name as the string form of the binds-module map key.
 */
package com.evterio.comm.feature.alerts;

public final class CrossAppAlertDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CrossAppAlertDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel";
}
