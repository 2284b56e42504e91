/*
 * Registers InRangeAccountViewModel in two Dagger multibinding maps keyed lazily by its class.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to
 * the constant true.
 */
package com.evterio.comm.feature.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InRangeAccountViewModel_HiltModules {
  private InRangeAccountViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(InRangeAccountViewModel.class)
    public abstract ViewModel binds(InRangeAccountViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InRangeAccountViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
