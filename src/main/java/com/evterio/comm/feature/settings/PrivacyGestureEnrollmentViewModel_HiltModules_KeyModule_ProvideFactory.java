/*
 * Supplies the KeyModule flag to Dagger through one shared factory, whose get returns the boxed
 * result of KeyModule.provide.
 */
package com.evterio.comm.feature.settings;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrivacyGestureEnrollmentViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class is initialized on its first access from create, so the single instance is
  // built lazily. JVM class initialization makes that first build thread-safe.
  private static final class InstanceHolder {
    static final PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrivacyGestureEnrollmentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
