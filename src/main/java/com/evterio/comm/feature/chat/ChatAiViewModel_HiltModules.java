/*
 * Registers ChatAiViewModel in two maps keyed by its class: BindsModule maps the class to the
 * injected instance as a ViewModel, and KeyModule maps the same class to true, marking it as a
 * known key.
 */
package com.evterio.comm.feature.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatAiViewModel_HiltModules {
  private ChatAiViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ChatAiViewModel.class)
    public abstract ViewModel binds(ChatAiViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(ChatAiViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
