/*
 * Holds the fully qualified class name used as the lazy map key for ForceNewLockViewModel's
 * binding.
 */
package com.evterio.comm.feature.auth;

public final class ForceNewLockViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.auth.ForceNewLockViewModel";

  static ForceNewLockViewModel keepFieldType;
}
