/*
 * Builds health probes around push runtime state. get asks the provider for the state on each call
 * and passes it to newInstance, which runs the probe constructor, so every get yields a new probe.
 */
package com.evterio.comm.core.push;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CommsPushHealthProbe_Factory implements Factory<CommsPushHealthProbe> {
  private final Provider<PushRuntimeState> runtimeProvider;

  public CommsPushHealthProbe_Factory(Provider<PushRuntimeState> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public CommsPushHealthProbe get() {
    return newInstance(runtimeProvider.get());
  }

  public static CommsPushHealthProbe_Factory create(Provider<PushRuntimeState> runtimeProvider) {
    return new CommsPushHealthProbe_Factory(runtimeProvider);
  }

  public static CommsPushHealthProbe newInstance(PushRuntimeState runtime) {
    return new CommsPushHealthProbe(runtime);
  }
}
