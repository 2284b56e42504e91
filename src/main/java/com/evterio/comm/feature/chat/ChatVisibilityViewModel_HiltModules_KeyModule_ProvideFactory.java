/*
 * Supplies the Boolean true that marks ChatVisibilityViewModel in the key map. get() and provide()
 * both delegate to KeyModule.provide(), and create() always returns the one shared factory
 * instance.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;

public final class ChatVisibilityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatVisibilityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatVisibilityViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM initializes INSTANCE only when create() first touches this class, and
   * class initialization makes that thread-safe without explicit locking.
   */
  private static final class InstanceHolder {
    static final ChatVisibilityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatVisibilityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
