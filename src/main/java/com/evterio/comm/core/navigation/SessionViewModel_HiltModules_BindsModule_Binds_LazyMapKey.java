/*
 * Holds SessionViewModel's fully qualified name as the lazy class key for the binds-module entry.
 */
package com.evterio.comm.core.navigation;

public final class SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  static SessionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.core.navigation.SessionViewModel";
}
