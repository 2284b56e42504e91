/*
 * Fills in the messages field of a LiveLocationShareService that already exists, since Android
 * creates services itself instead of using constructor injection. injectMembers() resolves the
 * MessageRepository provider and hands the result to injectMessages(), which writes the field
 * directly. The field is therefore null until injectMembers() has run on that instance.
 */
package com.evterio.comm.feature.chat;

import com.evterio.comm.domain.repository.MessageRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class LiveLocationShareService_MembersInjector implements MembersInjector<LiveLocationShareService> {
  private final Provider<MessageRepository> messagesProvider;

  public LiveLocationShareService_MembersInjector(
      Provider<MessageRepository> messagesProvider) {
    this.messagesProvider = messagesProvider;
  }

  public static MembersInjector<LiveLocationShareService> create(
      Provider<MessageRepository> messagesProvider) {
    return new LiveLocationShareService_MembersInjector(messagesProvider);
  }

  @Override
  public void injectMembers(LiveLocationShareService instance) {
    injectMessages(instance, messagesProvider.get());
  }

  /**
   * Because this method is static, a caller can set the field with a repository it already holds.
   * The direct write requires the messages field to be accessible from this package.
   */
  public static void injectMessages(LiveLocationShareService instance,
      MessageRepository messages) {
    instance.messages = messages;
  }
}
