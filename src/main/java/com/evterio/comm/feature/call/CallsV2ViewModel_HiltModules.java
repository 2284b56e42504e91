/*
 * Declares two Dagger modules that register CallsV2ViewModel under its class key: BindsModule adds
 * the instance to the ViewModel map, and KeyModule adds a constant true to a Boolean map under the
 * same key.
 */
package com.evterio.comm.feature.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallsV2ViewModel_HiltModules {
  private CallsV2ViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallsV2ViewModel.class)
    public abstract ViewModel binds(CallsV2ViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallsV2ViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
