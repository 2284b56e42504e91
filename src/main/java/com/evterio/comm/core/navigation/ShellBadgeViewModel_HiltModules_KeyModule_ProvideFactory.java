/*
 * Supplies the constant true from ShellBadgeViewModel_HiltModules.KeyModule to Dagger as a boxed
 * Boolean, through one shared factory instance.
 */
package com.evterio.comm.core.navigation;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ShellBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ShellBadgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ShellBadgeViewModel_HiltModules.KeyModule.provide();
  }

  // Holder idiom: the single instance is created on the first create call, and JVM class
  // initialization makes that happen once even across threads.
  private static final class InstanceHolder {
    static final ShellBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ShellBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
