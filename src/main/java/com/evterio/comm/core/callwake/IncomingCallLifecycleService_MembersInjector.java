/*
 * Fills the six dependency fields of an IncomingCallLifecycleService after Android creates the
 * service. The constructor and create store one provider per field. injectMembers resolves each
 * provider once, in a fixed order, and a static setter for each field writes the value straight
 * into the instance. Any setter can be called alone to set a single field without touching the
 * others.
 */
package com.evterio.comm.core.callwake;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.SettingsRepository;
import com.evterio.comm.video.VideoSidecarRuntime;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class IncomingCallLifecycleService_MembersInjector implements MembersInjector<IncomingCallLifecycleService> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<VideoSidecarRuntime> videoRuntimeProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<SettingsRepository> settingsProvider;

  /**
   * Each provider must be passed in the position of the field it feeds. All six provider types are
   * distinct, so a misordered call fails to compile instead of wiring the wrong dependency.
   */
  public IncomingCallLifecycleService_MembersInjector(Provider<CallsV2Runtime> runtimeProvider,
      Provider<VideoSidecarRuntime> videoRuntimeProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.runtimeProvider = runtimeProvider;
    this.videoRuntimeProvider = videoRuntimeProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<IncomingCallLifecycleService> create(
      Provider<CallsV2Runtime> runtimeProvider, Provider<VideoSidecarRuntime> videoRuntimeProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new IncomingCallLifecycleService_MembersInjector(runtimeProvider, videoRuntimeProvider, authProvider, identityProvider, diagnosticsProvider, settingsProvider);
  }

  @Override
  public void injectMembers(IncomingCallLifecycleService instance) {
    // Providers are resolved in declaration order, runtime first and settings last, so any work a
    // provider does in get runs in that order. If one provider throws, the fields before it stay
    // assigned and the fields after it are left untouched.
    injectRuntime(instance, runtimeProvider.get());
    injectVideoRuntime(instance, videoRuntimeProvider.get());
    injectAuth(instance, authProvider.get());
    injectIdentity(instance, identityProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectRuntime(IncomingCallLifecycleService instance, CallsV2Runtime runtime) {
    instance.runtime = runtime;
  }

  public static void injectVideoRuntime(IncomingCallLifecycleService instance,
      VideoSidecarRuntime videoRuntime) {
    instance.videoRuntime = videoRuntime;
  }

  /**
   * Stores the auth manager. The service holds it alongside the separately injected local identity
   * manager, and both are set independently.
   */
  public static void injectAuth(IncomingCallLifecycleService instance, SupabaseAuthManager auth) {
    instance.auth = auth;
  }

  public static void injectIdentity(IncomingCallLifecycleService instance,
      LocalIdentityManager identity) {
    instance.identity = identity;
  }

  public static void injectDiagnostics(IncomingCallLifecycleService instance,
      SafeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }

  public static void injectSettings(IncomingCallLifecycleService instance,
      SettingsRepository settings) {
    instance.settings = settings;
  }
}
