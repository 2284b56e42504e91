/*
 * Holds the fully qualified class name used as the lazy map key for AuthViewModel's binding.
 */
package com.evterio.comm.feature.auth;

public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
