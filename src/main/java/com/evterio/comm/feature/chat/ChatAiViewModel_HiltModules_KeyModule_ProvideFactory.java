/*
 * Supplies the KeyModule Boolean entry for ChatAiViewModel: get() and provide() both end in
 * KeyModule.provide(), which returns true. With no state to hold, create() hands out the single
 * instance kept in InstanceHolder.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;

public final class ChatAiViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatAiViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatAiViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class defers building INSTANCE until create() first touches it.
   */
  private static final class InstanceHolder {
    static final ChatAiViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatAiViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
