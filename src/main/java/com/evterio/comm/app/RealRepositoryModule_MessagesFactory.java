/*
 * Supplies a MessageRepository by fetching a VisibilityAwareMessageRepository and passing it
 * through RealRepositoryModule.INSTANCE.messages. The bound implementation is the visibility-aware
 * class, not a class named like the other Prod repositories.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.VisibilityAwareMessageRepository;
import com.evterio.comm.domain.repository.MessageRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_MessagesFactory implements Factory<MessageRepository> {
  private final Provider<VisibilityAwareMessageRepository> implProvider;

  public RealRepositoryModule_MessagesFactory(
      Provider<VisibilityAwareMessageRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public MessageRepository get() {
    return messages(implProvider.get());
  }

  public static RealRepositoryModule_MessagesFactory create(
      Provider<VisibilityAwareMessageRepository> implProvider) {
    return new RealRepositoryModule_MessagesFactory(implProvider);
  }

  /**
   * Used by get and by direct callers alike. The module's result is checked, so a null return
   * raises a NullPointerException.
   */
  public static MessageRepository messages(VisibilityAwareMessageRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.messages(impl));
  }
}
