/*
 * Builds AppWallpaperViewModel from a Context supplier. create stores the provider, and each get
 * call reads a Context from it and constructs a new view model through newInstance, so no instance
 * is kept.
 */
package com.evterio.comm.feature.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppWallpaperViewModel_Factory implements Factory<AppWallpaperViewModel> {
  private final Provider<Context> contextProvider;

  public AppWallpaperViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppWallpaperViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static AppWallpaperViewModel_Factory create(Provider<Context> contextProvider) {
    return new AppWallpaperViewModel_Factory(contextProvider);
  }

  /**
   * Direct construction for callers that already have a Context.
   */
  public static AppWallpaperViewModel newInstance(Context context) {
    return new AppWallpaperViewModel(context);
  }
}
