/*
 * Registers WaypointDrawerViewModel in two Dagger map multibindings keyed by its class.
 * BindsModule maps the class to the view model as a ViewModel. KeyModule maps the same class to
 * true, giving a second map that lists which view model classes are bound.
 */
package com.evterio.comm.feature.waypoints;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WaypointDrawerViewModel_HiltModules {
  private WaypointDrawerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WaypointDrawerViewModel.class)
    public abstract ViewModel binds(WaypointDrawerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WaypointDrawerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
