/*
 * Registers GroupTripLinkAccountViewModel in Hilt's view model maps. BindsModule binds the
 * concrete class as a ViewModel under a lazy class key. KeyModule adds the value true under the
 * same key, marking the class as an injectable view model.
 */
package com.evterio.comm.feature.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupTripLinkAccountViewModel_HiltModules {
  private GroupTripLinkAccountViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupTripLinkAccountViewModel.class)
    public abstract ViewModel binds(GroupTripLinkAccountViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupTripLinkAccountViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
