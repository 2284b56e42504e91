/*
 * Names the class key of BindsModule's map entry as a string, and the typed field ties that name
 * to ProfileAvatarViewModel.
 */
package com.evterio.comm.core.profile;

public final class ProfileAvatarViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.core.profile.ProfileAvatarViewModel";

  static ProfileAvatarViewModel keepFieldType;
}
