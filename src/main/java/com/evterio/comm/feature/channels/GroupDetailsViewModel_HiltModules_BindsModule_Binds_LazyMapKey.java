package com.evterio.comm.feature.channels;

/**
 * The key string must equal GroupDetailsViewModel's fully qualified name, so moving or renaming
 * the class requires changing it.
 */
public final class GroupDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds a reference to the keyed class type.
   */
  static GroupDetailsViewModel keepFieldType;

  /**
   * A fully qualified key which serves as a stable identifier to be used in the bindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.channels.GroupDetailsViewModel";
}
