/*
 * Registers AppLockSettingsViewModel in two map multibindings under one lazy class-name key.
 * BindsModule maps that key to the view model itself, typed as ViewModel, and KeyModule maps the
 * same key to the constant true.
 */
package com.evterio.comm.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppLockSettingsViewModel_HiltModules {
  private AppLockSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AppLockSettingsViewModel.class)
    public abstract ViewModel binds(AppLockSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AppLockSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
