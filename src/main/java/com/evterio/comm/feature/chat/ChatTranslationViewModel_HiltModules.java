/*
 * Registers ChatTranslationViewModel in two maps keyed by its class: BindsModule maps the class to
 * the injected instance typed as ViewModel, and KeyModule maps the same class to true, recording
 * that key as present.
 */
package com.evterio.comm.feature.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatTranslationViewModel_HiltModules {
  private ChatTranslationViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ChatTranslationViewModel.class)
    public abstract ViewModel binds(ChatTranslationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(ChatTranslationViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
