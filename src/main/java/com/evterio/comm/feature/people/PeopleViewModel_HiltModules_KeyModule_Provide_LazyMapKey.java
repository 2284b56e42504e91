/*
 * Holds the class name string that keys the KeyModule map entry for PeopleViewModel.
 */
package com.evterio.comm.feature.people;

public final class PeopleViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.people.PeopleViewModel";

  static PeopleViewModel keepFieldType;
}
