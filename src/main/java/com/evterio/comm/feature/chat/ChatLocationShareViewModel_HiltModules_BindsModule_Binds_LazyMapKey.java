/*
 * Gives the BindsModule map entry its key as the ChatLocationShareViewModel class name string.
 */
package com.evterio.comm.feature.chat;

public final class ChatLocationShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatLocationShareViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.ChatLocationShareViewModel";
}
