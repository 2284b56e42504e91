/*
 * Holds GroupTripLinkAccountViewModel's fully qualified class name as the string key for its
 * KeyModule map entry.
 */
package com.evterio.comm.feature.chat;

public final class GroupTripLinkAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupTripLinkAccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel";
}
