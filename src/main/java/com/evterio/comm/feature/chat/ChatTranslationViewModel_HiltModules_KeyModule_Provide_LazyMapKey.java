/*
 * Gives the KeyModule map entry its key as the ChatTranslationViewModel class name string.
 */
package com.evterio.comm.feature.chat;

public final class ChatTranslationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatTranslationViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.ChatTranslationViewModel";
}
