/*
 * Dagger factory for the attachment DAO: get pulls a database from the stored provider and routes
 * it through the static attachments helper, which the component can also call directly without
 * building a factory.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.MessageAttachmentDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies MessageAttachmentDao by passing the provider's InRangeDatabase to
 * DependencyModule.attachments.
 */
public final class DependencyModule_AttachmentsFactory implements Factory<MessageAttachmentDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_AttachmentsFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessageAttachmentDao get() {
    return attachments(dbProvider.get());
  }

  public static DependencyModule_AttachmentsFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_AttachmentsFactory(dbProvider);
  }

  public static MessageAttachmentDao attachments(InRangeDatabase db) {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // a null DAO.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.attachments(db));
  }
}
