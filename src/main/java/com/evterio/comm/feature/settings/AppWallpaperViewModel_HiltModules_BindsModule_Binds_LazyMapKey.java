package com.evterio.comm.feature.settings;

/**
 * The key string must exactly match AppWallpaperViewModel's fully qualified name.
 */
public final class AppWallpaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AppWallpaperViewModel keepFieldType;

  /**
   * Key name used in map multibindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.AppWallpaperViewModel";
}
