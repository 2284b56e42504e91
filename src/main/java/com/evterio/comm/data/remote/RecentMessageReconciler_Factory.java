/*
 * Supplies RecentMessageReconciler objects from three providers: the Supabase client, the auth
 * manager and a MessageRemoteDataSource. create stores them, get resolves all three in constructor
 * order, and newInstance is the single constructor call.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.MessageRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class RecentMessageReconciler_Factory implements Factory<RecentMessageReconciler> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  /**
   * The message source is typed as the domain-level MessageRemoteDataSource, so whichever binding
   * the graph holds for that type is used here.
   */
  private final Provider<MessageRemoteDataSource> messagesProvider;

  public RecentMessageReconciler_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<MessageRemoteDataSource> messagesProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.messagesProvider = messagesProvider;
  }

  @Override
  public RecentMessageReconciler get() {
    // Each call resolves the three providers again and returns a new RecentMessageReconciler.
    return newInstance(clientProvider.get(), authProvider.get(), messagesProvider.get());
  }

  public static RecentMessageReconciler_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<MessageRemoteDataSource> messagesProvider) {
    return new RecentMessageReconciler_Factory(clientProvider, authProvider, messagesProvider);
  }

  /**
   * Parameter order mirrors the constructor; the three types differ, so a swap fails to compile.
   */
  public static RecentMessageReconciler newInstance(SupabaseClient client, SupabaseAuthManager auth,
      MessageRemoteDataSource messages) {
    return new RecentMessageReconciler(client, auth, messages);
  }
}
