/*
 * Declares two modules that register ProfilePhotoActionsViewModel under the same lazy class key.
 * One adds a constant true into a boolean map, and the other binds the view model into a map of
 * ViewModel.
 */
package com.evterio.comm.feature.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfilePhotoActionsViewModel_HiltModules {
  private ProfilePhotoActionsViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfilePhotoActionsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfilePhotoActionsViewModel.class)
    public abstract ViewModel binds(ProfilePhotoActionsViewModel vm);
  }
}
