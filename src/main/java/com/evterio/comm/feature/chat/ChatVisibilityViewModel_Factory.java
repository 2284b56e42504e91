/*
 * Builds ChatVisibilityViewModel for Dagger from three providers. The constructor and create()
 * only store them. Each get() resolves the saved-state handle, the message repository and the
 * notification center, in that order, and passes them to newInstance(), which calls the view model
 * constructor.
 */
package com.evterio.comm.feature.chat;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.domain.repository.MessageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatVisibilityViewModel_Factory implements Factory<ChatVisibilityViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<AnonIncogNotificationCenter> notificationsProvider;

  public ChatVisibilityViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessageRepository> messagesProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.messagesProvider = messagesProvider;
    this.notificationsProvider = notificationsProvider;
  }

  /**
   * Nothing is wrapped lazily here, so all three dependencies are resolved every time get() runs,
   * unlike ChatViewModel_Factory, which defers CallsV2Runtime.
   */
  @Override
  public ChatVisibilityViewModel get() {
    return newInstance(savedStateHandleProvider.get(), messagesProvider.get(), notificationsProvider.get());
  }

  public static ChatVisibilityViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessageRepository> messagesProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider) {
    return new ChatVisibilityViewModel_Factory(savedStateHandleProvider, messagesProvider, notificationsProvider);
  }

  /**
   * Builds the view model straight from already-resolved values, bypassing the providers. The
   * argument order must match the ChatVisibilityViewModel constructor.
   */
  public static ChatVisibilityViewModel newInstance(SavedStateHandle savedStateHandle,
      MessageRepository messages, AnonIncogNotificationCenter notifications) {
    return new ChatVisibilityViewModel(savedStateHandle, messages, notifications);
  }
}
