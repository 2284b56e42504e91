/*
 * Supplies SupabaseConfigurationValidator objects; the validator takes no arguments, so one
 * factory object can be shared by every caller.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;

public final class SupabaseConfigurationValidator_Factory implements Factory<SupabaseConfigurationValidator> {
  @Override
  public SupabaseConfigurationValidator get() {
    return newInstance();
  }

  public static SupabaseConfigurationValidator_Factory create() {
    // Returns the single shared factory instead of allocating one per call.
    return InstanceHolder.INSTANCE;
  }

  public static SupabaseConfigurationValidator newInstance() {
    return new SupabaseConfigurationValidator();
  }

  /**
   * The JVM creates INSTANCE only when this holder class is first used, and class initialization
   * makes that thread-safe without locking.
   */
  private static final class InstanceHolder {
    static final SupabaseConfigurationValidator_Factory INSTANCE = new SupabaseConfigurationValidator_Factory();
  }
}
