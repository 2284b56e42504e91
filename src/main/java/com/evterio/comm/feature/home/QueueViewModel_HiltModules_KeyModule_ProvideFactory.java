/*
 * Wraps QueueViewModel_HiltModules.KeyModule.provide as a single shared Factory of Boolean.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

public final class QueueViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Always returns TRUE, because KeyModule.provide returns the constant true.
    return provide();
  }

  public static QueueViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder is loaded on first access, which creates the one shared instance.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QueueViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final QueueViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QueueViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
