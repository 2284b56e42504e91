/*
 * Holds two Dagger modules keyed lazily by RuntimeUiViewModel's class. BindsModule maps that key
 * to the view model as a ViewModel, and KeyModule maps it to a true flag.
 */
package com.evterio.comm.core.runtime;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RuntimeUiViewModel_HiltModules {
  private RuntimeUiViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RuntimeUiViewModel.class)
    public abstract ViewModel binds(RuntimeUiViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RuntimeUiViewModel.class)
    public static boolean provide() {
      // The flag is constant, so the entry's presence under this key is all it conveys.
      return true;
    }
  }
}
