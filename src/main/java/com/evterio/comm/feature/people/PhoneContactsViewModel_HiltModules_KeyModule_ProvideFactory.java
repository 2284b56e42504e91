/*
 * Supplies the KeyModule flag through Dagger's Factory interface: get and the static provide both
 * forward to KeyModule.provide, and create hands out a single shared instance kept in a nested
 * holder class that the JVM initialises on first use.
 */
package com.evterio.comm.feature.people;

import dagger.internal.Factory;

public final class PhoneContactsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PhoneContactsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PhoneContactsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PhoneContactsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhoneContactsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
