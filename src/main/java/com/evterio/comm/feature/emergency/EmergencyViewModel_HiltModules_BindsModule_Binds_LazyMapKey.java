/*
 * Holds the fully qualified class name that serves as the lazy map key for the binds entry.
 */
package com.evterio.comm.feature.emergency;

public final class EmergencyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.emergency.EmergencyViewModel";

  static EmergencyViewModel keepFieldType;
}
