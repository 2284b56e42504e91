/*
 * Lists MyDevicesViewModel in two Dagger multibinding maps keyed lazily by its class: the binds
 * module maps the key to the view model as a ViewModel, and the key module maps the same key to
 * true.
 */
package com.evterio.comm.feature.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MyDevicesViewModel_HiltModules {
  private MyDevicesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MyDevicesViewModel.class)
    public abstract ViewModel binds(MyDevicesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MyDevicesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
