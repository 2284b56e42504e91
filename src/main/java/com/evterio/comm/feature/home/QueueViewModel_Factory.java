/*
 * Builds QueueViewModel from three dependencies: an OutboxMessageDao, an Android Context and a
 * MessageRepository. The factory stores a provider for each one, and when get() is called it
 * resolves all three and passes them to newInstance. newInstance then calls the constructor with
 * the arguments in the same order.
 */
package com.evterio.comm.feature.home;

import android.content.Context;

import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.domain.repository.MessageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class QueueViewModel_Factory implements Factory<QueueViewModel> {
  /**
   * The providers are kept unresolved, so no dependency is created until get() runs.
   */
  private final Provider<OutboxMessageDao> outboxProvider;

  private final Provider<Context> contextProvider;

  private final Provider<MessageRepository> messagesProvider;

  public QueueViewModel_Factory(Provider<OutboxMessageDao> outboxProvider,
      Provider<Context> contextProvider, Provider<MessageRepository> messagesProvider) {
    this.outboxProvider = outboxProvider;
    this.contextProvider = contextProvider;
    this.messagesProvider = messagesProvider;
  }

  @Override
  public QueueViewModel get() {
    // Java evaluates the arguments from left to right, so the outbox, then the context, then the
    // repository are obtained before a new view model is built; a new QueueViewModel is returned
    // on every call.
    return newInstance(outboxProvider.get(), contextProvider.get(), messagesProvider.get());
  }

  public static QueueViewModel_Factory create(Provider<OutboxMessageDao> outboxProvider,
      Provider<Context> contextProvider, Provider<MessageRepository> messagesProvider) {
    return new QueueViewModel_Factory(outboxProvider, contextProvider, messagesProvider);
  }

  /**
   * The parameter order must match QueueViewModel's constructor, because the values are passed
   * straight through in that order.
   */
  public static QueueViewModel newInstance(OutboxMessageDao outbox, Context context,
      MessageRepository messages) {
    return new QueueViewModel(outbox, context, messages);
  }
}
