/*
 * Supplies IncomingReadCursorStore objects, each built from the Context the provider returns when
 * get runs.
 */
package com.evterio.comm.data.remote;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IncomingReadCursorStore_Factory implements Factory<IncomingReadCursorStore> {
  private final Provider<Context> contextProvider;

  public IncomingReadCursorStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IncomingReadCursorStore get() {
    // Each call resolves the Context provider and builds a new store.
    return newInstance(contextProvider.get());
  }

  public static IncomingReadCursorStore_Factory create(Provider<Context> contextProvider) {
    return new IncomingReadCursorStore_Factory(contextProvider);
  }

  /**
   * Constructs the store directly from a Context the caller already holds.
   */
  public static IncomingReadCursorStore newInstance(Context context) {
    return new IncomingReadCursorStore(context);
  }
}
