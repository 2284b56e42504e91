/*
 * Builds a ProtectedChatEntryViewModel for Dagger from three providers: a saved-state handle, a
 * chat preferences store and a protected channel session. get() resolves each provider and passes
 * the results to newInstance, where the constructor is called. create() only stores the providers
 * and resolves nothing.
 */
package com.evterio.comm.feature.chat;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.core.security.ProtectedChannelSession;
import com.evterio.comm.core.settings.ChatPreferencesStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProtectedChatEntryViewModel_Factory implements Factory<ProtectedChatEntryViewModel> {
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<ChatPreferencesStore> preferencesProvider;

  private final Provider<ProtectedChannelSession> protectedSessionProvider;

  public ProtectedChatEntryViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<ChatPreferencesStore> preferencesProvider,
      Provider<ProtectedChannelSession> protectedSessionProvider) {
    this.savedProvider = savedProvider;
    this.preferencesProvider = preferencesProvider;
    this.protectedSessionProvider = protectedSessionProvider;
  }

  @Override
  public ProtectedChatEntryViewModel get() {
    // The three providers are resolved left to right on every call. Whether two view models share
    // one session depends on how the ProtectedChannelSession binding is scoped, not on this
    // factory.
    return newInstance(savedProvider.get(), preferencesProvider.get(), protectedSessionProvider.get());
  }

  public static ProtectedChatEntryViewModel_Factory create(
      Provider<SavedStateHandle> savedProvider, Provider<ChatPreferencesStore> preferencesProvider,
      Provider<ProtectedChannelSession> protectedSessionProvider) {
    return new ProtectedChatEntryViewModel_Factory(savedProvider, preferencesProvider, protectedSessionProvider);
  }

  /**
   * Static, so code that already holds the three dependencies can build the view model without a
   * factory instance. The argument order must match the constructor.
   */
  public static ProtectedChatEntryViewModel newInstance(SavedStateHandle saved,
      ChatPreferencesStore preferences, ProtectedChannelSession protectedSession) {
    return new ProtectedChatEntryViewModel(saved, preferences, protectedSession);
  }
}
