/*
 * Gives the KeyModule map entry its key as the ChatAiViewModel class name string.
 */
package com.evterio.comm.feature.chat;

public final class ChatAiViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatAiViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.ChatAiViewModel";
}
