/*
 * Creates ChatLocationShareViewModel objects from five providers: a SavedStateHandle, a
 * MessageRepository, a SupabaseAuthManager, a SupabaseClient and an Android Context. The
 * constructor and create() only store the providers; get() resolves all five at call time and
 * passes them, in that fixed order, to newInstance, which calls the constructor. Since resolution
 * repeats on every get(), each new ViewModel gets whatever its providers return at that moment.
 */
package com.evterio.comm.feature.chat;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.MessageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ChatLocationShareViewModel_Factory implements Factory<ChatLocationShareViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<Context> contextProvider;

  public ChatLocationShareViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessageRepository> messagesProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<SupabaseClient> clientProvider, Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.messagesProvider = messagesProvider;
    this.authProvider = authProvider;
    this.clientProvider = clientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatLocationShareViewModel get() {
    // Each provider is read once per call, left to right, and the results go straight to the
    // constructor with nothing kept on this factory.
    return newInstance(savedStateHandleProvider.get(), messagesProvider.get(), authProvider.get(), clientProvider.get(), contextProvider.get());
  }

  public static ChatLocationShareViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessageRepository> messagesProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<SupabaseClient> clientProvider, Provider<Context> contextProvider) {
    return new ChatLocationShareViewModel_Factory(savedStateHandleProvider, messagesProvider, authProvider, clientProvider, contextProvider);
  }

  /**
   * Static so code that already holds the five dependencies can build the ViewModel without a
   * factory or providers.
   */
  public static ChatLocationShareViewModel newInstance(SavedStateHandle savedStateHandle,
      MessageRepository messages, SupabaseAuthManager auth, SupabaseClient client, Context context) {
    return new ChatLocationShareViewModel(savedStateHandle, messages, auth, client, context);
  }
}
