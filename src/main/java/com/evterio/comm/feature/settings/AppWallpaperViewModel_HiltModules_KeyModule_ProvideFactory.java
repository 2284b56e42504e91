/*
 * Serves the true entry for AppWallpaperViewModel's key map. get boxes the result of provide,
 * which forwards to KeyModule.provide, and create hands out a single lazily built instance.
 */
package com.evterio.comm.feature.settings;

import dagger.internal.Factory;

public final class AppWallpaperViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AppWallpaperViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AppWallpaperViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom delays creating INSTANCE until create first reads it.
   */
  private static final class InstanceHolder {
    static final AppWallpaperViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AppWallpaperViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
