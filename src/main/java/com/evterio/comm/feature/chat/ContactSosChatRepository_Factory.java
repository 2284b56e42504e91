/*
 * Creates ContactSosChatRepository from a single SupabaseClient provider. The client is resolved
 * only inside get(), so building the factory or calling create() obtains no client. Each get()
 * constructs a new repository around whatever client the provider returns.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ContactSosChatRepository_Factory implements Factory<ContactSosChatRepository> {
  private final Provider<SupabaseClient> clientProvider;

  public ContactSosChatRepository_Factory(Provider<SupabaseClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public ContactSosChatRepository get() {
    return newInstance(clientProvider.get());
  }

  public static ContactSosChatRepository_Factory create(Provider<SupabaseClient> clientProvider) {
    return new ContactSosChatRepository_Factory(clientProvider);
  }

  /**
   * Builds the repository directly from an already-resolved client, without going through the
   * provider.
   */
  public static ContactSosChatRepository newInstance(SupabaseClient client) {
    return new ContactSosChatRepository(client);
  }
}
