/*
 * Holds the fully qualified class name used as the lazy map key for InRangeAccountViewModel's
 * binding.
 */
package com.evterio.comm.feature.auth;

public final class InRangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.auth.InRangeAccountViewModel";

  static InRangeAccountViewModel keepFieldType;
}
