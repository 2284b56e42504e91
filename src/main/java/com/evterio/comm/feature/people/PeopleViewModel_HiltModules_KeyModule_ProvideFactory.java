/*
 * Supplies the KeyModule flag through Dagger's Factory interface: get and the static provide both
 * delegate to KeyModule.provide, and create returns one shared instance kept in a nested holder
 * class, which the JVM initialises on first use.
 */
package com.evterio.comm.feature.people;

import dagger.internal.Factory;

public final class PeopleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PeopleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PeopleViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PeopleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PeopleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
