/*
 * Holds HomeWeatherViewModel's fully qualified class name as the string key for the binds module
 * entry.
 */
package com.evterio.comm.feature.home;

public final class HomeWeatherViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeWeatherViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.home.HomeWeatherViewModel";
}
