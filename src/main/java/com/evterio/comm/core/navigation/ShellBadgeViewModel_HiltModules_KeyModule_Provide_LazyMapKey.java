/*
 * Records ShellBadgeViewModel's fully qualified name, the string key for the key-module boolean
 * map entry.
 */
package com.evterio.comm.core.navigation;

public final class ShellBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  static ShellBadgeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.core.navigation.ShellBadgeViewModel";
}
