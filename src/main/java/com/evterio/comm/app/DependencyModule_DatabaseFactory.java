/*
 * Dagger factory for the InRangeDatabase that the DAO factories here take as input; it turns an
 * application Context, fetched from its provider on each get, into the database via
 * DependencyModule.database.
 */
package com.evterio.comm.app;

import android.content.Context;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies the InRangeDatabase by passing the provider's application Context to
 * DependencyModule.database.
 */
public final class DependencyModule_DatabaseFactory implements Factory<InRangeDatabase> {
  private final Provider<Context> contextProvider;

  public DependencyModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InRangeDatabase get() {
    return database(contextProvider.get());
  }

  public static DependencyModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new DependencyModule_DatabaseFactory(contextProvider);
  }

  public static InRangeDatabase database(Context context) {
    // Throws if the module returns null, so code given this database never receives null.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.database(context));
  }
}
