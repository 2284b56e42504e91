/*
 * Holds the fully qualified class name that serves as the lazy map key for the flag entry.
 */
package com.evterio.comm.feature.home;

public final class HomeSecurityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.home.HomeSecurityViewModel";

  static HomeSecurityViewModel keepFieldType;
}
