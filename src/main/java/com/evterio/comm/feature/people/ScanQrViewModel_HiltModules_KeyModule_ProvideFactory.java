/*
 * Supplies the KeyModule flag through Dagger's Factory interface: get and the static provide both
 * delegate to KeyModule.provide, and create returns one shared instance kept in a nested holder
 * class, which the JVM initialises on first use.
 */
package com.evterio.comm.feature.people;

import dagger.internal.Factory;

public final class ScanQrViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScanQrViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScanQrViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ScanQrViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScanQrViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
