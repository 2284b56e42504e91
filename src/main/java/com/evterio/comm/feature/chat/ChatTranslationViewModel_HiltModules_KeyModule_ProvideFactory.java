/*
 * Supplies the KeyModule Boolean entry for ChatTranslationViewModel: get() and provide() both
 * delegate to KeyModule.provide(), which returns true. The factory holds no state, so create()
 * returns one shared instance from InstanceHolder.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;

public final class ChatTranslationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatTranslationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatTranslationViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder builds INSTANCE the first time create() reads it.
   */
  private static final class InstanceHolder {
    static final ChatTranslationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatTranslationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
