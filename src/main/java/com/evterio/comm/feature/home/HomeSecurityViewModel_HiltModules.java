/*
 * Declares two Dagger modules that register HomeSecurityViewModel with Hilt's ViewModel maps under
 * the same class key. One contributes the instance itself and the other a marker flag.
 */
package com.evterio.comm.feature.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HomeSecurityViewModel_HiltModules {
  private HomeSecurityViewModel_HiltModules() {
  }

  @Module
  @SuppressWarnings("deprecation")
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HomeSecurityViewModel.class)
    public abstract ViewModel binds(HomeSecurityViewModel vm);
  }

  @Module
  @SuppressWarnings("deprecation")
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HomeSecurityViewModel.class)
    public static boolean provide() {
      // The value is a constant, so only the presence of the key in the map carries meaning.
      return true;
    }
  }
}
