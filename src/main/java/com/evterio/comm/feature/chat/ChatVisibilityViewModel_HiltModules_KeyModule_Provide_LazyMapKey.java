/*
 * Holds ChatVisibilityViewModel's fully qualified class name as the string key for its KeyModule
 * map entry.
 */
package com.evterio.comm.feature.chat;

public final class ChatVisibilityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatVisibilityViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.ChatVisibilityViewModel";
}
