/*
 * Fills the dependency fields of an InRangeApplication object through Dagger's MembersInjector
 * contract. The constructor, or the static create method that wraps it, stores one Provider per
 * field. injectMembers then calls get on each provider once and passes the value to the matching
 * static setter, which writes it straight into the application's field. The thirteen fields are
 * written one after another in a fixed order, so a provider that throws stops the run and leaves
 * every later field at its default. Each setter can also be called on its own to assign one field
 * without an injector.
 */
package com.evterio.comm.app;

import androidx.hilt.work.HiltWorkerFactory;

import com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.core.push.CommsPushHealthProbe;
import com.evterio.comm.core.push.CommsPushTokenRegistrar;
import com.evterio.comm.core.push.PushReceiptAcknowledger;
import com.evterio.comm.core.push.PushRuntimeState;
import com.evterio.comm.core.push.PushWakeNotificationPoster;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.repository.SupabaseBootstrapper;
import com.evterio.comm.domain.repository.RealtimeConnectionManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * The only state is the providers, so one injector can fill any number of application objects.
 * Whether repeated calls hand out new or shared objects depends on how each provider is bound, not
 * on this class.
 */
public final class InRangeApplication_MembersInjector implements MembersInjector<InRangeApplication> {
  /**
   * Every field here is a Provider rather than a value, so nothing is fetched or built until
   * injectMembers runs.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<LocalIdentityManager> localIdentityManagerProvider;

  private final Provider<SupabaseBootstrapper> supabaseBootstrapperProvider;

  private final Provider<AnonIncogNotificationCenter> notificationCenterProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<CommsPushTokenRegistrar> pushTokensProvider;

  private final Provider<CommsPushHealthProbe> pushHealthProvider;

  private final Provider<PushRuntimeState> pushRuntimeProvider;

  private final Provider<PushReceiptAcknowledger> pushReceiptsProvider;

  private final Provider<PushWakeNotificationPoster> wakeNotificationsProvider;

  private final Provider<LiveRuntimeManager> liveRuntimeProvider;

  private final Provider<RuntimeDiagnosticUploader> runtimeDiagnosticsProvider;

  private final Provider<RealtimeConnectionManager> realtimeProvider;

  /**
   * Only stores the thirteen providers and calls get on none of them. Building an injector
   * therefore triggers no construction in the dependency graph.
   */
  public InRangeApplication_MembersInjector(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<LocalIdentityManager> localIdentityManagerProvider,
      Provider<SupabaseBootstrapper> supabaseBootstrapperProvider,
      Provider<AnonIncogNotificationCenter> notificationCenterProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<CommsPushHealthProbe> pushHealthProvider,
      Provider<PushRuntimeState> pushRuntimeProvider,
      Provider<PushReceiptAcknowledger> pushReceiptsProvider,
      Provider<PushWakeNotificationPoster> wakeNotificationsProvider,
      Provider<LiveRuntimeManager> liveRuntimeProvider,
      Provider<RuntimeDiagnosticUploader> runtimeDiagnosticsProvider,
      Provider<RealtimeConnectionManager> realtimeProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.localIdentityManagerProvider = localIdentityManagerProvider;
    this.supabaseBootstrapperProvider = supabaseBootstrapperProvider;
    this.notificationCenterProvider = notificationCenterProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.pushTokensProvider = pushTokensProvider;
    this.pushHealthProvider = pushHealthProvider;
    this.pushRuntimeProvider = pushRuntimeProvider;
    this.pushReceiptsProvider = pushReceiptsProvider;
    this.wakeNotificationsProvider = wakeNotificationsProvider;
    this.liveRuntimeProvider = liveRuntimeProvider;
    this.runtimeDiagnosticsProvider = runtimeDiagnosticsProvider;
    this.realtimeProvider = realtimeProvider;
  }

  /**
   * Every parameter has a distinct Provider type argument, so passing two providers in swapped
   * positions fails to compile instead of wiring the wrong object into a field.
   */
  public static MembersInjector<InRangeApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<LocalIdentityManager> localIdentityManagerProvider,
      Provider<SupabaseBootstrapper> supabaseBootstrapperProvider,
      Provider<AnonIncogNotificationCenter> notificationCenterProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<CommsPushTokenRegistrar> pushTokensProvider,
      Provider<CommsPushHealthProbe> pushHealthProvider,
      Provider<PushRuntimeState> pushRuntimeProvider,
      Provider<PushReceiptAcknowledger> pushReceiptsProvider,
      Provider<PushWakeNotificationPoster> wakeNotificationsProvider,
      Provider<LiveRuntimeManager> liveRuntimeProvider,
      Provider<RuntimeDiagnosticUploader> runtimeDiagnosticsProvider,
      Provider<RealtimeConnectionManager> realtimeProvider) {
    return new InRangeApplication_MembersInjector(workerFactoryProvider, localIdentityManagerProvider, supabaseBootstrapperProvider, notificationCenterProvider, diagnosticsProvider, pushTokensProvider, pushHealthProvider, pushRuntimeProvider, pushReceiptsProvider, wakeNotificationsProvider, liveRuntimeProvider, runtimeDiagnosticsProvider, realtimeProvider);
  }

  @Override
  public void injectMembers(InRangeApplication instance) {
    // The worker factory is fetched and assigned first, so it is in place even if a later provider
    // throws.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectLocalIdentityManager(instance, localIdentityManagerProvider.get());
    injectSupabaseBootstrapper(instance, supabaseBootstrapperProvider.get());
    injectNotificationCenter(instance, notificationCenterProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
    injectPushTokens(instance, pushTokensProvider.get());
    injectPushHealth(instance, pushHealthProvider.get());
    injectPushRuntime(instance, pushRuntimeProvider.get());
    injectPushReceipts(instance, pushReceiptsProvider.get());
    injectWakeNotifications(instance, wakeNotificationsProvider.get());
    injectLiveRuntime(instance, liveRuntimeProvider.get());
    injectRuntimeDiagnostics(instance, runtimeDiagnosticsProvider.get());
    // The realtime manager is the last write. It stays unset if any earlier get call throws.
    injectRealtime(instance, realtimeProvider.get());
  }

  /**
   * This and every setter below is a single unchecked field write. Reaching the application's
   * fields directly from another class means those fields cannot be private.
   */
  public static void injectWorkerFactory(InRangeApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectLocalIdentityManager(InRangeApplication instance,
      LocalIdentityManager localIdentityManager) {
    instance.localIdentityManager = localIdentityManager;
  }

  /**
   * The bootstrapper is written only after the identity manager, but this setter itself reads
   * nothing from the instance and has no ordering need of its own.
   */
  public static void injectSupabaseBootstrapper(InRangeApplication instance,
      SupabaseBootstrapper supabaseBootstrapper) {
    instance.supabaseBootstrapper = supabaseBootstrapper;
  }

  public static void injectNotificationCenter(InRangeApplication instance,
      AnonIncogNotificationCenter notificationCenter) {
    instance.notificationCenter = notificationCenter;
  }

  public static void injectDiagnostics(InRangeApplication instance, SafeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }

  public static void injectPushTokens(InRangeApplication instance,
      CommsPushTokenRegistrar pushTokens) {
    instance.pushTokens = pushTokens;
  }

  /**
   * The push health probe, push runtime state, receipt acknowledger and wake poster are separate
   * fields, each with its own provider and setter. Each can be bound or replaced independently.
   */
  public static void injectPushHealth(InRangeApplication instance, CommsPushHealthProbe pushHealth) {
    instance.pushHealth = pushHealth;
  }

  public static void injectPushRuntime(InRangeApplication instance, PushRuntimeState pushRuntime) {
    instance.pushRuntime = pushRuntime;
  }

  public static void injectPushReceipts(InRangeApplication instance,
      PushReceiptAcknowledger pushReceipts) {
    instance.pushReceipts = pushReceipts;
  }

  public static void injectWakeNotifications(InRangeApplication instance,
      PushWakeNotificationPoster wakeNotifications) {
    instance.wakeNotifications = wakeNotifications;
  }

  public static void injectLiveRuntime(InRangeApplication instance,
      LiveRuntimeManager liveRuntime) {
    instance.liveRuntime = liveRuntime;
  }

  /**
   * Distinct from the diagnostics setter: this one takes a RuntimeDiagnosticUploader, while
   * injectDiagnostics takes SafeDiagnostics, so the two fields hold different types.
   */
  public static void injectRuntimeDiagnostics(InRangeApplication instance,
      RuntimeDiagnosticUploader runtimeDiagnostics) {
    instance.runtimeDiagnostics = runtimeDiagnostics;
  }

  public static void injectRealtime(InRangeApplication instance,
      RealtimeConnectionManager realtime) {
    instance.realtime = realtime;
  }
}
