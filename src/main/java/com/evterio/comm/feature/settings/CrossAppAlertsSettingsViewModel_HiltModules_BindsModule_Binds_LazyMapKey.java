/*
 * Stores the view model's full class name as the lazy map key, next to a field of that type.
 */
package com.evterio.comm.feature.settings;

public final class CrossAppAlertsSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CrossAppAlertsSettingsViewModel keepFieldType;

  /**
   * Key name used in map multibindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel";
}
