/*
 * Fills the dependency fields of a MainActivity through Dagger's MembersInjector contract. The
 * constructor, or the static create method, stores eleven providers. injectMembers calls get on
 * each one once, in a fixed order, and hands the value to a static setter that assigns the
 * activity's field directly. A provider that throws stops the sequence, so every field after it
 * keeps its default. The setters are public and static, so a single field can be assigned without
 * building an injector.
 */
package com.evterio.comm.app;

import com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.presence.PresenceManager;
import com.evterio.comm.core.push.CommsPushTokenRegistrar;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.data.repository.SupabaseBootstrapper;
import com.evterio.comm.domain.repository.AuthRepository;
import com.evterio.comm.domain.repository.RealtimeConnectionManager;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

/**
 * Holds no per-activity state, so one instance can inject every MainActivity it is given. It
 * differs from the application injector in also carrying auth, settings, an external activity
 * guard, presence and the raw SupabaseClient.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  /**
   * Supplies the SupabaseClient itself rather than a repository wrapping it, so the activity
   * receives whatever client instance the binding provides.
   */
  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<PresenceManager> presenceProvider;

  private final Provider<SupabaseBootstrapper> bootstrapperProvider;

  private final Provider<RealtimeConnectionManager> realtimeProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<CommsPushTokenRegistrar> pushTokensProvider;

  private final Provider<LiveRuntimeManager> liveRuntimeProvider;

  private final Provider<RuntimeDiagnosticUploader> runtimeDiagnosticsProvider;

  /**
   * Only stores the providers; no get call happens here, so constructing the injector builds none
   * of the dependencies.
   */
  public MainActivity_MembersInjector(Provider<AuthRepository> authProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<PresenceManager> presenceProvider,
      Provider<SupabaseBootstrapper> bootstrapperProvider,
      Provider<RealtimeConnectionManager> realtimeProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<LiveRuntimeManager> liveRuntimeProvider,
      Provider<RuntimeDiagnosticUploader> runtimeDiagnosticsProvider) {
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.supabaseProvider = supabaseProvider;
    this.presenceProvider = presenceProvider;
    this.bootstrapperProvider = bootstrapperProvider;
    this.realtimeProvider = realtimeProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.pushTokensProvider = pushTokensProvider;
    this.liveRuntimeProvider = liveRuntimeProvider;
    this.runtimeDiagnosticsProvider = runtimeDiagnosticsProvider;
  }

  /**
   * The eleven parameters all have different Provider type arguments, so a swapped pair is
   * rejected at compile time.
   */
  public static MembersInjector<MainActivity> create(Provider<AuthRepository> authProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<PresenceManager> presenceProvider,
      Provider<SupabaseBootstrapper> bootstrapperProvider,
      Provider<RealtimeConnectionManager> realtimeProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<LiveRuntimeManager> liveRuntimeProvider,
      Provider<RuntimeDiagnosticUploader> runtimeDiagnosticsProvider) {
    return new MainActivity_MembersInjector(authProvider, settingsProvider, externalActivityGuardProvider, supabaseProvider, presenceProvider, bootstrapperProvider, realtimeProvider, diagnosticsProvider, pushTokensProvider, liveRuntimeProvider, runtimeDiagnosticsProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The auth repository is fetched first, so a failure in any later provider still leaves auth
    // assigned.
    injectAuth(instance, authProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectExternalActivityGuard(instance, externalActivityGuardProvider.get());
    injectSupabase(instance, supabaseProvider.get());
    injectPresence(instance, presenceProvider.get());
    injectBootstrapper(instance, bootstrapperProvider.get());
    injectRealtime(instance, realtimeProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
    injectPushTokens(instance, pushTokensProvider.get());
    injectLiveRuntime(instance, liveRuntimeProvider.get());
    // The runtime diagnostic uploader is the last write and is only set if all ten earlier get
    // calls returned normally.
    injectRuntimeDiagnostics(instance, runtimeDiagnosticsProvider.get());
  }

  /**
   * This and every setter below does one field assignment with no null or state check, and reads
   * nothing else from the activity.
   */
  public static void injectAuth(MainActivity instance, AuthRepository auth) {
    instance.auth = auth;
  }

  public static void injectSettings(MainActivity instance, SettingsRepository settings) {
    instance.settings = settings;
  }

  public static void injectExternalActivityGuard(MainActivity instance,
      ExternalActivityGuard externalActivityGuard) {
    instance.externalActivityGuard = externalActivityGuard;
  }

  /**
   * Writes the client object into the activity as is. Any configuration the client needs must
   * already be done by its provider.
   */
  public static void injectSupabase(MainActivity instance, SupabaseClient supabase) {
    instance.supabase = supabase;
  }

  public static void injectPresence(MainActivity instance, PresenceManager presence) {
    instance.presence = presence;
  }

  public static void injectBootstrapper(MainActivity instance, SupabaseBootstrapper bootstrapper) {
    instance.bootstrapper = bootstrapper;
  }

  /**
   * Same field name and parameter type as the application injector's realtime setter, but this one
   * writes to the activity, a separate object.
   */
  public static void injectRealtime(MainActivity instance, RealtimeConnectionManager realtime) {
    instance.realtime = realtime;
  }

  public static void injectDiagnostics(MainActivity instance, SafeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }

  public static void injectPushTokens(MainActivity instance,
      CommsPushTokenRegistrar pushTokens) {
    instance.pushTokens = pushTokens;
  }

  public static void injectLiveRuntime(MainActivity instance, LiveRuntimeManager liveRuntime) {
    instance.liveRuntime = liveRuntime;
  }

  public static void injectRuntimeDiagnostics(MainActivity instance,
      RuntimeDiagnosticUploader runtimeDiagnostics) {
    instance.runtimeDiagnostics = runtimeDiagnostics;
  }
}
