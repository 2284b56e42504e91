/*
 * Lists IdentityViewModel in two Dagger multibinding maps keyed lazily by its class: the binds
 * module maps the key to the view model as a ViewModel, and the key module maps the same key to
 * true.
 */
package com.evterio.comm.feature.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class IdentityViewModel_HiltModules {
  private IdentityViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(IdentityViewModel.class)
    public abstract ViewModel binds(IdentityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(IdentityViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
