/*
 * Resolves a SupabaseConversationRemoteDataSource from the provider on each get(), passes it to
 * SupabaseModule's conversationRemote, and fails fast with an exception if that returns null.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.ConversationRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseConversationRemoteDataSource as a ConversationRemoteDataSource by routing it
 * through SupabaseModule.conversationRemote.
 */
public final class SupabaseModule_ConversationRemoteFactory implements Factory<ConversationRemoteDataSource> {
  private final Provider<SupabaseConversationRemoteDataSource> implProvider;

  public SupabaseModule_ConversationRemoteFactory(
      Provider<SupabaseConversationRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ConversationRemoteDataSource get() {
    // Nothing is cached here: every call asks the provider again, so sharing depends on the
    // implementation's binding scope.
    return conversationRemote(implProvider.get());
  }

  public static SupabaseModule_ConversationRemoteFactory create(
      Provider<SupabaseConversationRemoteDataSource> implProvider) {
    return new SupabaseModule_ConversationRemoteFactory(implProvider);
  }

  public static ConversationRemoteDataSource conversationRemote(SupabaseConversationRemoteDataSource impl) {
    // INSTANCE is the module's singleton object, so the provides method always runs on that one
    // instance.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.conversationRemote(impl));
  }
}
