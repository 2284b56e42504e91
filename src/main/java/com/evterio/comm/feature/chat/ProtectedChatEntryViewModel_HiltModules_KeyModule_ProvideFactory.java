/*
 * Supplies the Boolean map value for ProtectedChatEntryViewModel's key by delegating to
 * KeyModule.provide(), which returns true. create() hands back one shared instance instead of
 * allocating a new one.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;

public final class ProtectedChatEntryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProtectedChatEntryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProtectedChatEntryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * In the holder idiom, the JVM builds INSTANCE once, thread-safely, the first time create()
   * reads it.
   */
  private static final class InstanceHolder {
    static final ProtectedChatEntryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProtectedChatEntryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
