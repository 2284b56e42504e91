/*
 * Registers CrossAppAlertDetailViewModel in two class-keyed maps. BindsModule maps the key to the
 * view model as a ViewModel, and KeyModule maps the same key to true as a presence flag.
 */
package com.evterio.comm.feature.alerts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CrossAppAlertDetailViewModel_HiltModules {
  private CrossAppAlertDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CrossAppAlertDetailViewModel.class)
    public abstract ViewModel binds(CrossAppAlertDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CrossAppAlertDetailViewModel.class)
    public static boolean provide() {
      // The value is always true, so only the presence of the key carries meaning.
      return true;
    }
  }
}
