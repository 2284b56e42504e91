package com.evterio.comm.feature.channels;

/**
 * The key string must equal CreateGroupViewModel's fully qualified name, so renaming or moving the
 * class requires updating it.
 */
public final class CreateGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds a reference to the keyed class type.
   */
  static CreateGroupViewModel keepFieldType;

  /**
   * A fully qualified key which serves as a stable identifier to be used in the bindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.channels.CreateGroupViewModel";
}
