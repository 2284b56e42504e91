/*
 * Holds the view model's class name as a string key, plus a typed static field that references the
 * class.
 */
package com.evterio.comm.feature.chat;

public final class ProtectedChatEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProtectedChatEntryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.ProtectedChatEntryViewModel";
}
