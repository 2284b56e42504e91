/*
 * Supplies ChatTranslationClient objects, each built from whatever the Supabase client provider
 * returns at that moment.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ChatTranslationClient_Factory implements Factory<ChatTranslationClient> {
  private final Provider<SupabaseClient> clientProvider;

  public ChatTranslationClient_Factory(Provider<SupabaseClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public ChatTranslationClient get() {
    // Resolves the provider on every call, so each call yields a new ChatTranslationClient.
    return newInstance(clientProvider.get());
  }

  public static ChatTranslationClient_Factory create(Provider<SupabaseClient> clientProvider) {
    return new ChatTranslationClient_Factory(clientProvider);
  }

  /**
   * Builds the client directly from a SupabaseClient the caller already holds, with no provider
   * involved.
   */
  public static ChatTranslationClient newInstance(SupabaseClient client) {
    return new ChatTranslationClient(client);
  }
}
