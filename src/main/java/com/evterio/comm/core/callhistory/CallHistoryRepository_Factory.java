/*
 * Builds CallHistoryRepository instances for Dagger from a SupabaseClient, a SupabaseAuthManager
 * and an Android Context. get resolves the three providers in that order and passes the values to
 * newInstance, which calls the repository constructor. create only wraps the providers in a new
 * factory.
 */
package com.evterio.comm.core.callhistory;

import android.content.Context;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class CallHistoryRepository_Factory implements Factory<CallHistoryRepository> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<Context> contextProvider;

  public CallHistoryRepository_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<Context> contextProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CallHistoryRepository get() {
    return newInstance(clientProvider.get(), authProvider.get(), contextProvider.get());
  }

  public static CallHistoryRepository_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<Context> contextProvider) {
    return new CallHistoryRepository_Factory(clientProvider, authProvider, contextProvider);
  }

  public static CallHistoryRepository newInstance(SupabaseClient client,
      SupabaseAuthManager auth, Context context) {
    // The arguments go in the order client, auth, context. This differs from the context-first
    // order of the runtime and wake-coordinator factories, so direct callers must follow this
    // signature.
    return new CallHistoryRepository(client, auth, context);
  }
}
