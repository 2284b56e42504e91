/*
 * Creates DisappearingMessageWorker instances from WorkManager's runtime Context and
 * WorkerParameters plus six injected dependencies. These are the message, attachment, outbox and
 * channel DAOs, the notification center and the disappearing-message scheduler. The providers are
 * kept at construction and read only when get() is called, once per worker. newInstance puts the
 * two runtime values first and the injected values after them, in the order the worker constructor
 * takes them.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;
import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.MessageAttachmentDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.local.dao.OutboxMessageDao;

import dagger.internal.Provider;

public final class DisappearingMessageWorker_Factory {
  /**
   * Message DAO for the worker. The scheduler's own factory also takes a MessageDao provider, so
   * the worker and the scheduler each get a DAO from their own binding.
   */
  private final Provider<MessageDao> messagesProvider;

  private final Provider<MessageAttachmentDao> attachmentsProvider;

  private final Provider<OutboxMessageDao> outboxProvider;

  private final Provider<ChannelDao> channelsProvider;

  /**
   * Supplies the notification center, the only non-storage dependency apart from the scheduler.
   */
  private final Provider<AnonIncogNotificationCenter> notificationsProvider;

  /**
   * The scheduler is resolved through its binding, which may be
   * DisappearingMessageScheduler_Factory. It is not built here.
   */
  private final Provider<DisappearingMessageScheduler> schedulerProvider;

  public DisappearingMessageWorker_Factory(Provider<MessageDao> messagesProvider,
      Provider<MessageAttachmentDao> attachmentsProvider,
      Provider<OutboxMessageDao> outboxProvider, Provider<ChannelDao> channelsProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<DisappearingMessageScheduler> schedulerProvider) {
    this.messagesProvider = messagesProvider;
    this.attachmentsProvider = attachmentsProvider;
    this.outboxProvider = outboxProvider;
    this.channelsProvider = channelsProvider;
    this.notificationsProvider = notificationsProvider;
    this.schedulerProvider = schedulerProvider;
  }

  public DisappearingMessageWorker get(Context appContext, WorkerParameters params) {
    // Runtime arguments come first, then the six providers are read left to right. If one throws,
    // the later providers are skipped and no worker is built.
    return newInstance(appContext, params, messagesProvider.get(), attachmentsProvider.get(), outboxProvider.get(), channelsProvider.get(), notificationsProvider.get(), schedulerProvider.get());
  }

  public static DisappearingMessageWorker_Factory create(Provider<MessageDao> messagesProvider,
      Provider<MessageAttachmentDao> attachmentsProvider,
      Provider<OutboxMessageDao> outboxProvider, Provider<ChannelDao> channelsProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider,
      Provider<DisappearingMessageScheduler> schedulerProvider) {
    return new DisappearingMessageWorker_Factory(messagesProvider, attachmentsProvider, outboxProvider, channelsProvider, notificationsProvider, schedulerProvider);
  }

  /**
   * Use this to build a worker directly when all dependencies are already at hand. It skips every
   * provider.
   */
  public static DisappearingMessageWorker newInstance(Context appContext, WorkerParameters params,
      MessageDao messages, MessageAttachmentDao attachments, OutboxMessageDao outbox,
      ChannelDao channels, AnonIncogNotificationCenter notifications,
      DisappearingMessageScheduler scheduler) {
    return new DisappearingMessageWorker(appContext, params, messages, attachments, outbox, channels, notifications, scheduler);
  }
}
