/*
 * Holds the class name string that keys the BindsModule map entry for PhoneContactsViewModel.
 */
package com.evterio.comm.feature.people;

public final class PhoneContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.people.PhoneContactsViewModel";

  static PhoneContactsViewModel keepFieldType;
}
