/*
 * Holds RuntimeUiViewModel's class name as the string key for BindsModule's map entry.
 */
package com.evterio.comm.core.runtime;

public final class RuntimeUiViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.core.runtime.RuntimeUiViewModel";

  static RuntimeUiViewModel keepFieldType;
}
