/*
 * Registers UpdatesViewModel in two Dagger map multibindings keyed by its class. BindsModule maps
 * that class to the view model itself, typed as ViewModel. KeyModule maps the same class to the
 * value true.
 */
package com.evterio.comm.feature.updates;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UpdatesViewModel_HiltModules {
  private UpdatesViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UpdatesViewModel.class)
    public abstract ViewModel binds(UpdatesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UpdatesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
