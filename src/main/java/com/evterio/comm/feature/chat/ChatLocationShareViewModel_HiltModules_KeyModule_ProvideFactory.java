/*
 * Supplies the KeyModule Boolean entry for ChatLocationShareViewModel: get() and provide() both
 * delegate to KeyModule.provide(), which returns true. The factory has no state, so create()
 * returns one shared instance from InstanceHolder.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;

public final class ChatLocationShareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatLocationShareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatLocationShareViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder builds INSTANCE the first time create() reads it.
   */
  private static final class InstanceHolder {
    static final ChatLocationShareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatLocationShareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
