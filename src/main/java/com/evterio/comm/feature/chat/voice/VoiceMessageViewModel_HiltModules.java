/*
 * Registers VoiceMessageViewModel in Hilt's view-model maps under one lazily resolved class key.
 * BindsModule adds the instance to a ViewModel map, and KeyModule adds the value true to a Boolean
 * map.
 */
package com.evterio.comm.feature.chat.voice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VoiceMessageViewModel_HiltModules {
  private VoiceMessageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Declares the map entry only; Dagger routes it to the existing VoiceMessageViewModel binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(VoiceMessageViewModel.class)
    public abstract ViewModel binds(VoiceMessageViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * A constant true that marks the class key as present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(VoiceMessageViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
