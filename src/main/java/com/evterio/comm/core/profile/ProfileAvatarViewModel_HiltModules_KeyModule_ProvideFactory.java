/*
 * Dagger factory for KeyModule's map entry value. get and provide both delegate to
 * KeyModule.provide, which always returns true. create hands out one shared factory from a lazily
 * loaded holder class.
 */
package com.evterio.comm.core.profile;

import dagger.internal.Factory;

public final class ProfileAvatarViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileAvatarViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileAvatarViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileAvatarViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileAvatarViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
