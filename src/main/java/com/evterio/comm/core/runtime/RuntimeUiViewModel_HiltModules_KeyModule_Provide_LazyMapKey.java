/*
 * Holds RuntimeUiViewModel's class name as the string key for KeyModule's map entry.
 */
package com.evterio.comm.core.runtime;

public final class RuntimeUiViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.core.runtime.RuntimeUiViewModel";

  static RuntimeUiViewModel keepFieldType;
}
