/*
 * Builds CallsV2Runtime instances for Dagger from an Android Context, a SupabaseClient and a
 * CommsCallIdentityProvider. get resolves the three providers and hands the values to newInstance,
 * which calls the runtime constructor directly. create only wraps the providers in a new factory.
 */
package com.evterio.comm.calls.integration;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class CallsV2Runtime_Factory implements Factory<CallsV2Runtime> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<CommsCallIdentityProvider> identityProvider;

  public CallsV2Runtime_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<CommsCallIdentityProvider> identityProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public CallsV2Runtime get() {
    // No instance is cached in this method. Each call constructs a new CallsV2Runtime from
    // whatever the three providers return at that moment.
    return newInstance(contextProvider.get(), clientProvider.get(), identityProvider.get());
  }

  public static CallsV2Runtime_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<CommsCallIdentityProvider> identityProvider) {
    return new CallsV2Runtime_Factory(contextProvider, clientProvider, identityProvider);
  }

  public static CallsV2Runtime newInstance(Context context, SupabaseClient client,
      CommsCallIdentityProvider identityProvider) {
    return new CallsV2Runtime(context, client, identityProvider);
  }
}
