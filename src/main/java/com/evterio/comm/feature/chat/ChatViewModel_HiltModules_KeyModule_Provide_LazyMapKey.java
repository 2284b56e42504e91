/*
 * Holds ChatViewModel's fully qualified class name as the lazy map key string for KeyModule's
 * entry.
 */
package com.evterio.comm.feature.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.ChatViewModel";
}
