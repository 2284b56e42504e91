/*
 * Dagger factory for ContactDao: get resolves the database from the stored provider and delegates
 * to the static contacts method, which holds the null-checked module call.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies ContactDao by passing the provider's InRangeDatabase to DependencyModule.contacts.
 */
public final class DependencyModule_ContactsFactory implements Factory<ContactDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_ContactsFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ContactDao get() {
    return contacts(dbProvider.get());
  }

  public static DependencyModule_ContactsFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_ContactsFactory(dbProvider);
  }

  public static ContactDao contacts(InRangeDatabase db) {
    // A null from DependencyModule.contacts fails here with an exception instead of reaching code
    // that injected ContactDao.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.contacts(db));
  }
}
