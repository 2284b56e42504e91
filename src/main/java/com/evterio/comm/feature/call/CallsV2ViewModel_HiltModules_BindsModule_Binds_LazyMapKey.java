/*
 * Supplies the fully qualified class name that keys BindsModule's map entry without loading the
 * class.
 */
package com.evterio.comm.feature.call;

public final class CallsV2ViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName;

  static {
    lazyClassKeyName = "com.evterio.comm.feature.call.CallsV2ViewModel";
  }

  static CallsV2ViewModel keepFieldType;
}
