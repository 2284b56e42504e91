/*
 * Pairs the view model's full class name, used as a lazy map key, with a field of that type.
 */
package com.evterio.comm.feature.settings;

public final class AppLockSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AppLockSettingsViewModel keepFieldType;

  /**
   * Key name used in map multibindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.AppLockSettingsViewModel";
}
