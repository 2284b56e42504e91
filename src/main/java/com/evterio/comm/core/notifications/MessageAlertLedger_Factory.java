/*
 * Dagger factory that supplies MessageAlertLedger instances. create stores a Context provider, and
 * each get resolves the Context and passes it to newInstance, which calls the constructor, so this
 * factory keeps no ledger of its own.
 */
package com.evterio.comm.core.notifications;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MessageAlertLedger_Factory implements Factory<MessageAlertLedger> {
  private final Provider<Context> contextProvider;

  public MessageAlertLedger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MessageAlertLedger get() {
    return newInstance(contextProvider.get());
  }

  public static MessageAlertLedger_Factory create(Provider<Context> contextProvider) {
    return new MessageAlertLedger_Factory(contextProvider);
  }

  public static MessageAlertLedger newInstance(Context context) {
    return new MessageAlertLedger(context);
  }
}
