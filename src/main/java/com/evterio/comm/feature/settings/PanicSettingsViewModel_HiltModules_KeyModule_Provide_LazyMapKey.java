/*
 * Carries the same full class-name key as the BindsModule entry, for the boolean KeyModule entry.
 */
package com.evterio.comm.feature.settings;

public final class PanicSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PanicSettingsViewModel keepFieldType;

  /**
   * Key name used in map multibindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.PanicSettingsViewModel";
}
