/*
 * Registers PhoneContactsViewModel in two Dagger map multibindings keyed by its class through
 * @LazyClassKey. KeyModule contributes a constant true flag for that key, while BindsModule binds
 * the view model itself as a ViewModel under the same key.
 */
package com.evterio.comm.feature.people;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PhoneContactsViewModel_HiltModules {
  private PhoneContactsViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        PhoneContactsViewModel.class
    )
    public static boolean provide(
        ) {
      // The value never varies; the entry exists for its key.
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
        PhoneContactsViewModel.class
    )
    public abstract ViewModel binds(PhoneContactsViewModel vm);
  }
}
