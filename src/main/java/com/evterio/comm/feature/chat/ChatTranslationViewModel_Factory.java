/*
 * Creates ChatTranslationViewModel objects from four providers: a ChatTranslationClient, a
 * LiveRuntimeManager, a SupabaseClient and an Android Context. The constructor and create() only
 * keep the providers; get() resolves each one at call time and forwards them, in that order, to
 * newInstance, which calls the constructor.
 */
package com.evterio.comm.feature.chat;

import android.content.Context;

import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.data.remote.ChatTranslationClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ChatTranslationViewModel_Factory implements Factory<ChatTranslationViewModel> {
  private final Provider<ChatTranslationClient> clientProvider;

  private final Provider<LiveRuntimeManager> runtimeProvider;

  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<Context> contextProvider;

  public ChatTranslationViewModel_Factory(Provider<ChatTranslationClient> clientProvider,
      Provider<LiveRuntimeManager> runtimeProvider, Provider<SupabaseClient> supabaseProvider,
      Provider<Context> contextProvider) {
    this.clientProvider = clientProvider;
    this.runtimeProvider = runtimeProvider;
    this.supabaseProvider = supabaseProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatTranslationViewModel get() {
    // Providers are read afresh per call, so each ViewModel receives whatever the providers yield
    // at that moment; nothing is cached here.
    return newInstance(clientProvider.get(), runtimeProvider.get(), supabaseProvider.get(), contextProvider.get());
  }

  public static ChatTranslationViewModel_Factory create(
      Provider<ChatTranslationClient> clientProvider,
      Provider<LiveRuntimeManager> runtimeProvider, Provider<SupabaseClient> supabaseProvider,
      Provider<Context> contextProvider) {
    return new ChatTranslationViewModel_Factory(clientProvider, runtimeProvider, supabaseProvider, contextProvider);
  }

  /**
   * Static so code already holding the four dependencies can build the ViewModel without
   * providers.
   */
  public static ChatTranslationViewModel newInstance(ChatTranslationClient client,
      LiveRuntimeManager runtime, SupabaseClient supabase, Context context) {
    return new ChatTranslationViewModel(client, runtime, supabase, context);
  }
}
