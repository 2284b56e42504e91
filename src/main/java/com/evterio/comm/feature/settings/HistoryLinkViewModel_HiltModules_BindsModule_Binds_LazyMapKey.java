package com.evterio.comm.feature.settings;

/**
 * The key string must exactly match HistoryLinkViewModel's fully qualified name.
 */
public final class HistoryLinkViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HistoryLinkViewModel keepFieldType;

  /**
   * Key name used in map multibindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.HistoryLinkViewModel";
}
