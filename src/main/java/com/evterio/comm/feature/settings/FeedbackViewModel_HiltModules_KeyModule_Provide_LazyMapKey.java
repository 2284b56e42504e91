package com.evterio.comm.feature.settings;

/**
 * The key string must exactly match FeedbackViewModel's fully qualified name.
 */
public final class FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FeedbackViewModel keepFieldType;

  /**
   * Key name used in map multibindings.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.FeedbackViewModel";
}
