/*
 * Holds the class name string that keys the KeyModule map entry for ScanQrViewModel.
 */
package com.evterio.comm.feature.people;

public final class ScanQrViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evterio.comm.feature.people.ScanQrViewModel";

  static ScanQrViewModel keepFieldType;
}
