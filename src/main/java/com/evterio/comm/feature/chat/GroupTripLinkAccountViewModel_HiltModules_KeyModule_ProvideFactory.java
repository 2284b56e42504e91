/*
 * Supplies the Boolean true that marks GroupTripLinkAccountViewModel in the key map. get() and
 * provide() both delegate to KeyModule.provide(), and create() returns one shared instance.
 */
package com.evterio.comm.feature.chat;

import dagger.internal.Factory;

public final class GroupTripLinkAccountViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupTripLinkAccountViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupTripLinkAccountViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE only when create() first loads this holder class, and class
   * initialization makes that creation thread-safe without locks.
   */
  private static final class InstanceHolder {
    static final GroupTripLinkAccountViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupTripLinkAccountViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
