/*
 * Builds VideoSidecarRuntime instances for Dagger from five providers: context, SupabaseClient,
 * CommsCallIdentityProvider, CallsV2Runtime and SafeDiagnostics. The constructor or create stores
 * the providers. Each get call reads every provider once and passes the values to newInstance,
 * which calls the VideoSidecarRuntime constructor in the same order. Because a CallsV2Runtime is a
 * constructor argument, it must be resolvable whenever a VideoSidecarRuntime is built.
 */
package com.evterio.comm.video;

import android.content.Context;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.calls.integration.CommsCallIdentityProvider;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class VideoSidecarRuntime_Factory implements Factory<VideoSidecarRuntime> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> accountProvider;

  private final Provider<CommsCallIdentityProvider> identityProvider;

  private final Provider<CallsV2Runtime> voiceRuntimeProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public VideoSidecarRuntime_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> accountProvider,
      Provider<CommsCallIdentityProvider> identityProvider,
      Provider<CallsV2Runtime> voiceRuntimeProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.accountProvider = accountProvider;
    this.identityProvider = identityProvider;
    this.voiceRuntimeProvider = voiceRuntimeProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public VideoSidecarRuntime get() {
    // Each call builds a new runtime unless the binding that uses this factory is scoped. Any
    // provider that throws stops construction before the constructor runs.
    return newInstance(contextProvider.get(), accountProvider.get(), identityProvider.get(), voiceRuntimeProvider.get(), diagnosticsProvider.get());
  }

  public static VideoSidecarRuntime_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> accountProvider,
      Provider<CommsCallIdentityProvider> identityProvider,
      Provider<CallsV2Runtime> voiceRuntimeProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new VideoSidecarRuntime_Factory(contextProvider, accountProvider, identityProvider, voiceRuntimeProvider, diagnosticsProvider);
  }

  public static VideoSidecarRuntime newInstance(Context context, SupabaseClient account,
      CommsCallIdentityProvider identityProvider, CallsV2Runtime voiceRuntime,
      SafeDiagnostics diagnostics) {
    // The argument order mirrors the VideoSidecarRuntime constructor. Changing a dependency means
    // updating this call, get, create, the constructor and the fields together.
    return new VideoSidecarRuntime(context, account, identityProvider, voiceRuntime, diagnostics);
  }
}
