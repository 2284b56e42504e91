/*
 * Enters HomeWeatherViewModel into two Dagger maps keyed lazily by its class: one binds the view
 * model itself as a ViewModel, the other holds true under the same key, so both maps share one
 * key.
 */
package com.evterio.comm.feature.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HomeWeatherViewModel_HiltModules {
  private HomeWeatherViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HomeWeatherViewModel.class)
    public abstract ViewModel binds(HomeWeatherViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HomeWeatherViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
