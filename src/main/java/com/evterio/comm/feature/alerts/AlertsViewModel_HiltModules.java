/*
 * Contributes AlertsViewModel to two maps keyed lazily by its class. One map binds the view model
 * itself as a ViewModel. The other marks the same key with true.
 */
package com.evterio.comm.feature.alerts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlertsViewModel_HiltModules {
  /**
   * The private constructor leaves the outer class as a holder for the two nested modules only.
   */
  private AlertsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlertsViewModel.class)
    public abstract ViewModel binds(AlertsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlertsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
