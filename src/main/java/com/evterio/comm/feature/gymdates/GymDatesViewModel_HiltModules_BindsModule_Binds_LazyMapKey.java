/*
 * Holds the fully qualified class name that serves as the lazy map key for the binds entry.
 */
package com.evterio.comm.feature.gymdates;

public final class GymDatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.gymdates.GymDatesViewModel";

  static GymDatesViewModel keepFieldType;
}
