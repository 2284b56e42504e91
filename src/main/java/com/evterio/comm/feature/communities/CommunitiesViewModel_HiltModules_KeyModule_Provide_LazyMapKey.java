/*
 * Holds the view model's class name as a string key, plus a typed static field that references the
 * class.
 */
package com.evterio.comm.feature.communities;

public final class CommunitiesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CommunitiesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evterio.comm.feature.communities.CommunitiesViewModel";
}
