package com.evterio.comm.feature.settings;

/**
 * Lazy class key holder for {@link PrivacyGestureEnrollmentViewModel_HiltModules.KeyModule}.
 */
public final class PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Keeps the view model type referenced so shrinking leaves it in place. The name below must
   * match it.
   */
  static PrivacyGestureEnrollmentViewModel keepFieldType;

  /**
   * Fully qualified name of the view model used as the lazy class key.
   */
  public static String lazyClassKeyName = "com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel";
}
