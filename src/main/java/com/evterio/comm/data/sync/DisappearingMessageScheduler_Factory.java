/*
 * Builds DisappearingMessageScheduler objects for Dagger from a Context provider and a MessageDao
 * provider. The constructor stores both providers. get() reads each one and passes the values to
 * newInstance, which calls the scheduler constructor. The scheduler built here is also one of the
 * dependencies of DisappearingMessageWorker_Factory.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import com.evterio.comm.data.local.dao.MessageDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DisappearingMessageScheduler_Factory implements Factory<DisappearingMessageScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<MessageDao> messagesProvider;

  public DisappearingMessageScheduler_Factory(Provider<Context> contextProvider,
      Provider<MessageDao> messagesProvider) {
    this.contextProvider = contextProvider;
    this.messagesProvider = messagesProvider;
  }

  @Override
  public DisappearingMessageScheduler get() {
    // Reads the context first and then the DAO. Each call constructs a new scheduler, unless the
    // binding that uses this factory caches the result.
    return newInstance(contextProvider.get(), messagesProvider.get());
  }

  public static DisappearingMessageScheduler_Factory create(Provider<Context> contextProvider,
      Provider<MessageDao> messagesProvider) {
    return new DisappearingMessageScheduler_Factory(contextProvider, messagesProvider);
  }

  public static DisappearingMessageScheduler newInstance(Context context, MessageDao messages) {
    return new DisappearingMessageScheduler(context, messages);
  }
}
