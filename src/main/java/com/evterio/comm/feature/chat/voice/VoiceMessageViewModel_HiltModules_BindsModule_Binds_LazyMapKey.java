/*
 * Holds the view model's class name as a string key, plus a typed static field that references the
 * class.
 */
package com.evterio.comm.feature.chat.voice;

public final class VoiceMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static VoiceMessageViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.chat.voice.VoiceMessageViewModel";
}
