/*
 * Holds the fully qualified class name that serves as the lazy map key for the binds entry.
 */
package com.evterio.comm.feature.home;

public final class ContactDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.home.ContactDevicesViewModel";

  static ContactDevicesViewModel keepFieldType;
}
