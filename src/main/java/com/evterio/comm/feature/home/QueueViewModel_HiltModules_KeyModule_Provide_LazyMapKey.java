/*
 * Holds QueueViewModel's fully qualified class name as the key-module lazy map key.
 */
package com.evterio.comm.feature.home;

public final class QueueViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.home.QueueViewModel";

  static QueueViewModel keepFieldType;
}
