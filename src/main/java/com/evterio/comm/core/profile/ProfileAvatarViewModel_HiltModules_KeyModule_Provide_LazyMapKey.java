/*
 * Names the class key of KeyModule's map entry as a string, and the typed field ties that name to
 * ProfileAvatarViewModel.
 */
package com.evterio.comm.core.profile;

public final class ProfileAvatarViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.core.profile.ProfileAvatarViewModel";

  static ProfileAvatarViewModel keepFieldType;
}
