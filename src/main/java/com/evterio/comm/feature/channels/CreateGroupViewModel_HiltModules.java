/*
 * Registers CreateGroupViewModel with Dagger map multibindings under one lazy class key.
 * BindsModule contributes the view model itself to a map of ViewModel, and KeyModule contributes
 * true under that same key to a map of booleans.
 */
package com.evterio.comm.feature.channels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt-generated helper class for @HiltViewModel.
 */
public final class CreateGroupViewModel_HiltModules {
  private CreateGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CreateGroupViewModel.class)
    public abstract ViewModel binds(CreateGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CreateGroupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
