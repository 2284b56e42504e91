/*
 * Holds the class name string that keys the KeyModule map entry for PhoneContactsViewModel.
 */
package com.evterio.comm.feature.people;

public final class PhoneContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.people.PhoneContactsViewModel";

  static PhoneContactsViewModel keepFieldType;
}
