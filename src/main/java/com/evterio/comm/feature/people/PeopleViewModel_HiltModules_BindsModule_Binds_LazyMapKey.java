/*
 * Holds the class name string that keys the BindsModule map entry for PeopleViewModel.
 */
package com.evterio.comm.feature.people;

public final class PeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.people.PeopleViewModel";

  static PeopleViewModel keepFieldType;
}
