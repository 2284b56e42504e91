package com.evterio.comm.feature.channels;

/**
 * Must match the binds key string so both map entries for GroupDetailsViewModel share one key.
 */
public final class GroupDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Holds a reference to the keyed class type.
   */
  static GroupDetailsViewModel keepFieldType;

  /**
   * A fully qualified key which serves as a stable identifier to be used in the bindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.channels.GroupDetailsViewModel";
}
