/*
 * Builds WaypointDrawerViewModel instances for Dagger from four providers: saved state, context,
 * message repository and chat preferences. The constructor or create stores the providers. Each
 * get call reads every provider once and forwards the values to newInstance, which calls the view
 * model constructor. newInstance can also be called directly with ready-made dependencies.
 */
package com.evterio.comm.feature.waypoints;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.core.settings.ChatPreferencesStore;
import com.evterio.comm.domain.repository.MessageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WaypointDrawerViewModel_Factory implements Factory<WaypointDrawerViewModel> {
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<Context> contextProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<ChatPreferencesStore> chatPreferencesProvider;

  public WaypointDrawerViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<Context> contextProvider, Provider<MessageRepository> messagesProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider) {
    this.savedProvider = savedProvider;
    this.contextProvider = contextProvider;
    this.messagesProvider = messagesProvider;
    this.chatPreferencesProvider = chatPreferencesProvider;
  }

  @Override
  public WaypointDrawerViewModel get() {
    // The order here is saved state, context, messages, then preferences, matching newInstance. If
    // a provider throws, get throws and no view model is built.
    return newInstance(savedProvider.get(), contextProvider.get(), messagesProvider.get(), chatPreferencesProvider.get());
  }

  public static WaypointDrawerViewModel_Factory create(
      Provider<SavedStateHandle> savedProvider, Provider<Context> contextProvider,
      Provider<MessageRepository> messagesProvider,
      Provider<ChatPreferencesStore> chatPreferencesProvider) {
    return new WaypointDrawerViewModel_Factory(savedProvider, contextProvider, messagesProvider, chatPreferencesProvider);
  }

  public static WaypointDrawerViewModel newInstance(SavedStateHandle saved, Context context,
      MessageRepository messages, ChatPreferencesStore chatPreferences) {
    // The parameters are passed through unchanged and in constructor order. A new or reordered
    // dependency must be updated here and in get, create, the constructor and the fields.
    return new WaypointDrawerViewModel(saved, context, messages, chatPreferences);
  }
}
