/*
 * Builds push runtime state from an Android context. get asks the context provider on each call
 * and passes the result to newInstance, which runs the constructor, so each get yields new state.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushRuntimeState_Factory implements Factory<PushRuntimeState> {
  private final Provider<Context> contextProvider;

  public PushRuntimeState_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PushRuntimeState get() {
    return newInstance(contextProvider.get());
  }

  public static PushRuntimeState_Factory create(Provider<Context> contextProvider) {
    return new PushRuntimeState_Factory(contextProvider);
  }

  public static PushRuntimeState newInstance(Context context) {
    return new PushRuntimeState(context);
  }
}
