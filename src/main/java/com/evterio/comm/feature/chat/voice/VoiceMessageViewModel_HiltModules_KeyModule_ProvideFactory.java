/*
 * Supplies the Boolean map value for VoiceMessageViewModel's key by delegating to
 * KeyModule.provide(), which returns true. create() returns one shared instance.
 */
package com.evterio.comm.feature.chat.voice;

import dagger.internal.Factory;

public final class VoiceMessageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VoiceMessageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VoiceMessageViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, thread-safely, the first time create() reads it.
   */
  private static final class InstanceHolder {
    static final VoiceMessageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VoiceMessageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
