/*
 * Holds the UpdatesViewModel class name as a string, used as the key for the BindsModule lazy
 * class-keyed map entry.
 */
package com.evterio.comm.feature.updates;

public final class UpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.updates.UpdatesViewModel";

  static UpdatesViewModel keepFieldType;
}
