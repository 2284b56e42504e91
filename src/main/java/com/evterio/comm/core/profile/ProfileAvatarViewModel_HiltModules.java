/*
 * Holds the two Dagger modules that register ProfileAvatarViewModel in a class-keyed map.
 * BindsModule maps the class key to the view model, exposed as a ViewModel. KeyModule maps the
 * same key to true. Private constructors keep either module from being instantiated.
 */
package com.evterio.comm.core.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileAvatarViewModel_HiltModules {
  private ProfileAvatarViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileAvatarViewModel.class)
    public abstract ViewModel binds(ProfileAvatarViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileAvatarViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
