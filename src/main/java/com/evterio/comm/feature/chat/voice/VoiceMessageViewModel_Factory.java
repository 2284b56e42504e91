/*
 * Builds a VoiceMessageViewModel for Dagger from four providers: saved state, an Android Context,
 * an attachment repository and the calls runtime. get() resolves all four in constructor order on
 * each call and hands them to newInstance, where the constructor runs. create() just stores the
 * providers and triggers no resolution.
 */
package com.evterio.comm.feature.chat.voice;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.data.repository.AttachmentRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceMessageViewModel_Factory implements Factory<VoiceMessageViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Which kind of Context arrives here is decided by the binding behind this provider, not by the
   * factory.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AttachmentRepository> attachmentsProvider;

  private final Provider<CallsV2Runtime> callsRuntimeProvider;

  public VoiceMessageViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> contextProvider, Provider<AttachmentRepository> attachmentsProvider,
      Provider<CallsV2Runtime> callsRuntimeProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contextProvider = contextProvider;
    this.attachmentsProvider = attachmentsProvider;
    this.callsRuntimeProvider = callsRuntimeProvider;
  }

  @Override
  public VoiceMessageViewModel get() {
    // The values are fetched left to right, so an exception from an earlier provider means the
    // later ones are never resolved.
    return newInstance(savedStateHandleProvider.get(), contextProvider.get(), attachmentsProvider.get(), callsRuntimeProvider.get());
  }

  public static VoiceMessageViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider,
      Provider<AttachmentRepository> attachmentsProvider,
      Provider<CallsV2Runtime> callsRuntimeProvider) {
    return new VoiceMessageViewModel_Factory(savedStateHandleProvider, contextProvider, attachmentsProvider, callsRuntimeProvider);
  }

  /**
   * Arguments pass through by position, so this parameter order must stay in step with the
   * VoiceMessageViewModel constructor.
   */
  public static VoiceMessageViewModel newInstance(SavedStateHandle savedStateHandle, Context context,
      AttachmentRepository attachments, CallsV2Runtime callsRuntime) {
    return new VoiceMessageViewModel(savedStateHandle, context, attachments, callsRuntime);
  }
}
