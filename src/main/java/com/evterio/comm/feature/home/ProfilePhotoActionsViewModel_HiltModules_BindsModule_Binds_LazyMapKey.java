/*
 * Holds ProfilePhotoActionsViewModel's fully qualified class name as the lazy map key for the
 * binds-module entry.
 */
package com.evterio.comm.feature.home;

public final class ProfilePhotoActionsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.home.ProfilePhotoActionsViewModel";

  static ProfilePhotoActionsViewModel keepFieldType;
}
