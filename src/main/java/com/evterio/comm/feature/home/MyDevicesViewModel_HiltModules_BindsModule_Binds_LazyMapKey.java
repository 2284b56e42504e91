/*
 * Holds MyDevicesViewModel's fully qualified class name as the string key for the binds module
 * entry.
 */
package com.evterio.comm.feature.home;

public final class MyDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MyDevicesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.home.MyDevicesViewModel";
}
