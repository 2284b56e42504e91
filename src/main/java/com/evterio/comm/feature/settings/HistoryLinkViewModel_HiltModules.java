/*
 * Adds HistoryLinkViewModel to two class-keyed map multibindings that share one lazy key.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to
 * true.
 */
package com.evterio.comm.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HistoryLinkViewModel_HiltModules {
  private HistoryLinkViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HistoryLinkViewModel.class)
    public abstract ViewModel binds(HistoryLinkViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Constant entry with no inputs; the value never varies.
     */
    @Provides
    @IntoMap
    @LazyClassKey(HistoryLinkViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
