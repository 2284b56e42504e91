/*
 * Binds CrossAppAlertsSettingsViewModel into two class-keyed map multibindings that share the lazy
 * key. BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key
 * to true.
 */
package com.evterio.comm.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CrossAppAlertsSettingsViewModel_HiltModules {
  private CrossAppAlertsSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CrossAppAlertsSettingsViewModel.class)
    public abstract ViewModel binds(CrossAppAlertsSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The map value is fixed at true and needs no inputs.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CrossAppAlertsSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
