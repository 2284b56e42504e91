/*
 * Holds IdentityViewModel's fully qualified class name as the string key for the key module's
 * boolean entry.
 */
package com.evterio.comm.feature.home;

public final class IdentityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static IdentityViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.home.IdentityViewModel";
}
