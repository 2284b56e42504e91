/*
 * Holds HomeViewModel's fully qualified class name as the string form of the binds module's lazy
 * class key.
 */
package com.evterio.comm.feature.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.home.HomeViewModel";
}
