/*
 * Registers CommunitiesViewModel in Hilt's view-model maps under one lazily resolved class key.
 * BindsModule adds the instance to a ViewModel map, and KeyModule adds the value true to a Boolean
 * map.
 */
package com.evterio.comm.feature.communities;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CommunitiesViewModel_HiltModules {
  private CommunitiesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Declares the map entry only; Dagger routes it to the existing CommunitiesViewModel binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CommunitiesViewModel.class)
    public abstract ViewModel binds(CommunitiesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * A constant true that marks the class key as present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CommunitiesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
