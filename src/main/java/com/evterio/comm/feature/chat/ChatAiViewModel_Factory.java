/*
 * Supplies ChatAiViewModel objects: get() resolves a ChatAiClient and an Android Context from the
 * held providers and hands them to newInstance, which runs the constructor. Nothing is looked up
 * when create() or the constructor runs.
 */
package com.evterio.comm.feature.chat;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatAiViewModel_Factory implements Factory<ChatAiViewModel> {
  private final Provider<ChatAiClient> clientProvider;

  private final Provider<Context> contextProvider;

  public ChatAiViewModel_Factory(Provider<ChatAiClient> clientProvider,
      Provider<Context> contextProvider) {
    this.clientProvider = clientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatAiViewModel get() {
    // Both providers are read on each call, client first, then context, matching the constructor's
    // parameter order.
    return newInstance(clientProvider.get(), contextProvider.get());
  }

  public static ChatAiViewModel_Factory create(Provider<ChatAiClient> clientProvider,
      Provider<Context> contextProvider) {
    return new ChatAiViewModel_Factory(clientProvider, contextProvider);
  }

  public static ChatAiViewModel newInstance(ChatAiClient client, Context context) {
    return new ChatAiViewModel(client, context);
  }
}
