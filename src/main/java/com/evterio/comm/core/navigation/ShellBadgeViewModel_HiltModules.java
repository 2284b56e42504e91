/*
 * Registers ShellBadgeViewModel through two Dagger modules keyed by its class: one binds the
 * instance and one contributes a boolean.
 */
package com.evterio.comm.core.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ShellBadgeViewModel_HiltModules {
  private ShellBadgeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the injected ShellBadgeViewModel as a ViewModel entry under its lazy class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ShellBadgeViewModel.class)
    public abstract ViewModel binds(ShellBadgeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ShellBadgeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
