package com.evterio.comm.feature.channels;

/**
 * Must carry the same class name as the binds key so both map entries line up under one key.
 */
public final class ChannelsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Holds a reference to the keyed class type.
   */
  static ChannelsViewModel keepFieldType;

  /**
   * A fully qualified key which serves as a stable identifier to be used in the bindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.channels.ChannelsViewModel";
}
