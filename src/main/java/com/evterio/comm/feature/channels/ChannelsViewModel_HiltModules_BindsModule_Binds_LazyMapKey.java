package com.evterio.comm.feature.channels;

/**
 * The key string must equal ChannelsViewModel's fully qualified name, so renaming or moving the
 * class means changing it too.
 */
public final class ChannelsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds a reference to the keyed class type.
   */
  static ChannelsViewModel keepFieldType;

  /**
   * A fully qualified key which serves as a stable identifier to be used in the bindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.channels.ChannelsViewModel";
}
