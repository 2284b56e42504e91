/*
 * Declares two Dagger modules that register GymDatesViewModel with Hilt's ViewModel maps under the
 * same class key. One contributes the instance itself and the other a marker flag.
 */
package com.evterio.comm.feature.gymdates;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GymDatesViewModel_HiltModules {
  private GymDatesViewModel_HiltModules() {
  }

  @Module
  @SuppressWarnings("deprecation")
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GymDatesViewModel.class)
    public abstract ViewModel binds(GymDatesViewModel vm);
  }

  @Module
  @SuppressWarnings("deprecation")
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GymDatesViewModel.class)
    public static boolean provide() {
      // The value is a constant, so only the presence of the key in the map carries meaning.
      return true;
    }
  }
}
