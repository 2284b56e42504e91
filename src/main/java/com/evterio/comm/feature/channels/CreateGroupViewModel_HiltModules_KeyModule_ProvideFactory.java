/*
 * Supplies KeyModule's flag as a Dagger Factory. get() boxes the true returned by provide(), and
 * create() always returns the one shared instance held in InstanceHolder, built when that holder
 * class is first initialised.
 */
package com.evterio.comm.feature.channels;

import dagger.internal.Factory;

public final class CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return 
        CreateGroupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
