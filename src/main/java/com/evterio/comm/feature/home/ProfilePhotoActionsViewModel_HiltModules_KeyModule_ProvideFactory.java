/*
 * Wraps KeyModule.provide as a Factory of Boolean and shares one lazily created instance.
 */
package com.evterio.comm.feature.home;

import dagger.internal.Factory;

public final class ProfilePhotoActionsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Always yields TRUE, because KeyModule.provide returns the constant true.
    return provide();
  }

  public static ProfilePhotoActionsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialized on first use, so every call returns the same instance.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfilePhotoActionsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfilePhotoActionsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfilePhotoActionsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
