package com.evterio.comm.feature.channels;

/**
 * Has to match the binds key string so both map entries share one key for CreateGroupViewModel.
 */
public final class CreateGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Holds a reference to the keyed class type.
   */
  static CreateGroupViewModel keepFieldType;

  /**
   * A fully qualified key which serves as a stable identifier to be used in the bindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.channels.CreateGroupViewModel";
}
