/*
 * Builds ChatAiClient objects for dependency injection: get() asks the stored providers for a
 * SupabaseClient and a SupabaseAuthManager and passes both to newInstance, which calls the
 * constructor. The constructor and create() just keep the providers.
 */
package com.evterio.comm.feature.chat;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ChatAiClient_Factory implements Factory<ChatAiClient> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public ChatAiClient_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  @Override
  public ChatAiClient get() {
    // The providers are read again on every call, so nothing is cached here; whether two clients
    // share dependencies depends on what the providers return.
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static ChatAiClient_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new ChatAiClient_Factory(clientProvider, authProvider);
  }

  public static ChatAiClient newInstance(SupabaseClient client, SupabaseAuthManager auth) {
    return new ChatAiClient(client, auth);
  }
}
