/*
 * Supplies KeyModule's flag as a Dagger Factory. get() boxes the true returned by provide(), and
 * create() always returns the one shared instance held in InstanceHolder, built when that holder
 * class is first initialised.
 */
package com.evterio.comm.feature.channels;

import dagger.internal.Factory;

public final class GroupDetailsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupDetailsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return 
        GroupDetailsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GroupDetailsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupDetailsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
