/*
 * Puts AppWallpaperViewModel into two map multibindings under the same lazy class-name key.
 * BindsModule binds the view model as a ViewModel value, and KeyModule binds the constant true.
 */
package com.evterio.comm.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppWallpaperViewModel_HiltModules {
  private AppWallpaperViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AppWallpaperViewModel.class)
    public abstract ViewModel binds(AppWallpaperViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Takes no dependencies and returns a constant, so one shared factory instance can serve it.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AppWallpaperViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
