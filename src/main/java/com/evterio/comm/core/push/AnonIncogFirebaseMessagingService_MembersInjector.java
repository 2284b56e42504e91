/*
 * Fills eleven fields of an already constructed messaging service from providers stored when the
 * injector is built. A caller gets the injector through create or the constructor, then calls
 * injectMembers once the service object exists. injectMembers asks each provider for one value and
 * hands it to the matching static setter, which writes straight into the service's field. The
 * static setters can also be called alone to set one field. Each provider is asked again on every
 * injectMembers call, so whether the service shares an instance with other objects depends on how
 * that provider is scoped.
 */
package com.evterio.comm.core.push;

import com.evterio.comm.core.callwake.IncomingCallWakeCoordinator;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class AnonIncogFirebaseMessagingService_MembersInjector implements MembersInjector<AnonIncogFirebaseMessagingService> {
  /**
   * Each provider field feeds exactly one service field of the matching role; none is read until
   * injectMembers runs.
   */
  private final Provider<CommsPushTokenRegistrar> registrarProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<PushRuntimeState> runtimeProvider;

  private final Provider<PushReceiptAcknowledger> receiptsProvider;

  private final Provider<PushWakeNotificationPoster> wakeNotificationsProvider;

  private final Provider<AnonIncogNotificationCenter> notificationsProvider;

  private final Provider<IncomingCallWakeCoordinator> incomingCallsProvider;

  private final Provider<CallsOnDemandSupport> callsOnDemandSupportProvider;

  private final Provider<MessageRemoteDataSource> messagesProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  /**
   * Only stores the providers and calls none of them, so building the injector never forces any
   * dependency to be created.
   */
  public AnonIncogFirebaseMessagingService_MembersInjector(
      Provider<CommsPushTokenRegistrar> registrarProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<PushRuntimeState> runtimeProvider,
      Provider<PushReceiptAcknowledger> receiptsProvider,
      Provider<PushWakeNotificationPoster> wakeNotificationsProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<IncomingCallWakeCoordinator> incomingCallsProvider,
      Provider<CallsOnDemandSupport> callsOnDemandSupportProvider,
      Provider<MessageRemoteDataSource> messagesProvider,
      Provider<MessageDao> messageDaoProvider, Provider<SupabaseAuthManager> authProvider) {
    this.registrarProvider = registrarProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.runtimeProvider = runtimeProvider;
    this.receiptsProvider = receiptsProvider;
    this.wakeNotificationsProvider = wakeNotificationsProvider;
    this.notificationsProvider = notificationsProvider;
    this.incomingCallsProvider = incomingCallsProvider;
    this.callsOnDemandSupportProvider = callsOnDemandSupportProvider;
    this.messagesProvider = messagesProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.authProvider = authProvider;
  }

  /**
   * Same result as the constructor, exposed as a static method; the eleven arguments are stored
   * unchanged in the same order.
   */
  public static MembersInjector<AnonIncogFirebaseMessagingService> create(
      Provider<CommsPushTokenRegistrar> registrarProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<PushRuntimeState> runtimeProvider,
      Provider<PushReceiptAcknowledger> receiptsProvider,
      Provider<PushWakeNotificationPoster> wakeNotificationsProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<IncomingCallWakeCoordinator> incomingCallsProvider,
      Provider<CallsOnDemandSupport> callsOnDemandSupportProvider,
      Provider<MessageRemoteDataSource> messagesProvider,
      Provider<MessageDao> messageDaoProvider, Provider<SupabaseAuthManager> authProvider) {
    return new AnonIncogFirebaseMessagingService_MembersInjector(registrarProvider, diagnosticsProvider, runtimeProvider, receiptsProvider, wakeNotificationsProvider, notificationsProvider, incomingCallsProvider, callsOnDemandSupportProvider, messagesProvider, messageDaoProvider, authProvider);
  }

  /**
   * Called after the service is constructed, so the fields are unset until this returns and the
   * service must not use them before then.
   */
  @Override
  public void injectMembers(AnonIncogFirebaseMessagingService instance) {
    // The order of these calls fixes the order in which providers run, so a dependency with side
    // effects on creation is built here, registrar first and auth last.
    injectRegistrar(instance, registrarProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
    injectRuntime(instance, runtimeProvider.get());
    injectReceipts(instance, receiptsProvider.get());
    injectWakeNotifications(instance, wakeNotificationsProvider.get());
    injectNotifications(instance, notificationsProvider.get());
    injectIncomingCalls(instance, incomingCallsProvider.get());
    injectCallsOnDemandSupport(instance, callsOnDemandSupportProvider.get());
    injectMessages(instance, messagesProvider.get());
    injectMessageDao(instance, messageDaoProvider.get());
    injectAuth(instance, authProvider.get());
  }

  /**
   * Each static setter is a plain field assignment, so the target field cannot be private, and
   * passing null simply stores null with no check.
   */
  public static void injectRegistrar(AnonIncogFirebaseMessagingService instance,
      CommsPushTokenRegistrar registrar) {
    instance.registrar = registrar;
  }

  public static void injectDiagnostics(AnonIncogFirebaseMessagingService instance,
      SafeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }

  public static void injectRuntime(AnonIncogFirebaseMessagingService instance,
      PushRuntimeState runtime) {
    instance.runtime = runtime;
  }

  public static void injectReceipts(AnonIncogFirebaseMessagingService instance,
      PushReceiptAcknowledger receipts) {
    instance.receipts = receipts;
  }

  public static void injectWakeNotifications(AnonIncogFirebaseMessagingService instance,
      PushWakeNotificationPoster wakeNotifications) {
    instance.wakeNotifications = wakeNotifications;
  }

  public static void injectNotifications(AnonIncogFirebaseMessagingService instance,
      AnonIncogNotificationCenter notifications) {
    instance.notifications = notifications;
  }

  public static void injectIncomingCalls(AnonIncogFirebaseMessagingService instance,
      IncomingCallWakeCoordinator incomingCalls) {
    instance.incomingCalls = incomingCalls;
  }

  public static void injectCallsOnDemandSupport(AnonIncogFirebaseMessagingService instance,
      CallsOnDemandSupport callsOnDemandSupport) {
    instance.callsOnDemandSupport = callsOnDemandSupport;
  }

  public static void injectMessages(AnonIncogFirebaseMessagingService instance,
      MessageRemoteDataSource messages) {
    instance.messages = messages;
  }

  public static void injectMessageDao(AnonIncogFirebaseMessagingService instance,
      MessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  /**
   * Last setter invoked by injectMembers; once it returns, all eleven fields have been assigned.
   */
  public static void injectAuth(AnonIncogFirebaseMessagingService instance, SupabaseAuthManager auth) {
    instance.auth = auth;
  }
}
