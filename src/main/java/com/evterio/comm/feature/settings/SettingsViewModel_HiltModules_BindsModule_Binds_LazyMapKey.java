package com.evterio.comm.feature.settings;

/**
 * Lazy class key holder for {@link SettingsViewModel_HiltModules.BindsModule}.
 */
public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps the view model type referenced; the string below must match its name.
   */
  static SettingsViewModel keepFieldType;

  /**
   * Fully qualified name of the view model used as the lazy class key.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.SettingsViewModel";
}
