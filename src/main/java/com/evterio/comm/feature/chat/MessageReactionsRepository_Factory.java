/*
 * Creates MessageReactionsRepository from two providers, a GroupManagementRemote and a
 * SupabaseClient. Each get() resolves them in that order and passes them positionally to
 * newInstance(), which calls the repository constructor. The constructor and create() only store
 * the providers, so no remote or client is obtained until get() runs.
 */
package com.evterio.comm.feature.chat;

import com.evterio.comm.data.remote.GroupManagementRemote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class MessageReactionsRepository_Factory implements Factory<MessageReactionsRepository> {
  private final Provider<GroupManagementRemote> remoteProvider;

  private final Provider<SupabaseClient> clientProvider;

  public MessageReactionsRepository_Factory(Provider<GroupManagementRemote> remoteProvider,
      Provider<SupabaseClient> clientProvider) {
    this.remoteProvider = remoteProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Each call constructs a new repository; whether the remote and client are shared depends on how
   * their own providers are scoped.
   */
  @Override
  public MessageReactionsRepository get() {
    return newInstance(remoteProvider.get(), clientProvider.get());
  }

  public static MessageReactionsRepository_Factory create(
      Provider<GroupManagementRemote> remoteProvider, Provider<SupabaseClient> clientProvider) {
    return new MessageReactionsRepository_Factory(remoteProvider, clientProvider);
  }

  /**
   * The argument order matches the repository constructor, remote first and client second.
   */
  public static MessageReactionsRepository newInstance(GroupManagementRemote remote,
      SupabaseClient client) {
    return new MessageReactionsRepository(remote, client);
  }
}
