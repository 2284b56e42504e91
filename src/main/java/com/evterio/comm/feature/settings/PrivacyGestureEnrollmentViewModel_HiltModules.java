/*
 * Registers PrivacyGestureEnrollmentViewModel in two Dagger maps under a lazy class key. KeyModule
 * puts a true flag under that key, and BindsModule maps the same key to the view model typed as
 * ViewModel.
 */
package com.evterio.comm.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrivacyGestureEnrollmentViewModel_HiltModules {
  private PrivacyGestureEnrollmentViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PrivacyGestureEnrollmentViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrivacyGestureEnrollmentViewModel.class)
    public abstract ViewModel binds(PrivacyGestureEnrollmentViewModel vm);
  }
}
