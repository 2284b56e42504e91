/*
 * Registers ScanQrViewModel in two Dagger map multibindings keyed by its class through
 * @LazyClassKey. KeyModule adds a constant true flag under that key, and BindsModule binds the
 * view model itself as a ViewModel value under the same key.
 */
package com.evterio.comm.feature.people;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ScanQrViewModel_HiltModules {
  private ScanQrViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ScanQrViewModel.class
    )
    public static boolean provide(
        ) {
      // The value is constant; the entry's key is what this binding adds.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        ScanQrViewModel.class
    )
    public abstract ViewModel binds(ScanQrViewModel vm);
  }
}
