/*
 * Holds GroupTripLinkAccountViewModel's fully qualified class name as the string key for its
 * BindsModule map entry.
 */
package com.evterio.comm.feature.chat;

public final class GroupTripLinkAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GroupTripLinkAccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel";
}
