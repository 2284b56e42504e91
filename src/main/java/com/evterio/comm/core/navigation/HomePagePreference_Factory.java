/*
 * Builds HomePagePreference objects for Dagger from a Context and a LocalIdentityManager. The
 * providers given to the constructor or create are held unresolved. get resolves both, context
 * first, and newInstance calls the HomePagePreference constructor with them in that order.
 */
package com.evterio.comm.core.navigation;

import android.content.Context;

import com.evterio.comm.core.security.LocalIdentityManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class HomePagePreference_Factory implements Factory<HomePagePreference> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  public HomePagePreference_Factory(Provider<Context> contextProvider,
      Provider<LocalIdentityManager> identityManagerProvider) {
    this.contextProvider = contextProvider;
    this.identityManagerProvider = identityManagerProvider;
  }

  @Override
  public HomePagePreference get() {
    // Every call constructs a new HomePagePreference; the factory keeps no reference to what it
    // returns.
    return newInstance(contextProvider.get(), identityManagerProvider.get());
  }

  public static HomePagePreference_Factory create(
      Provider<Context> contextProvider,
      Provider<LocalIdentityManager> identityManagerProvider) {
    return new HomePagePreference_Factory(contextProvider, identityManagerProvider);
  }

  public static HomePagePreference newInstance(Context context,
      LocalIdentityManager identityManager) {
    return new HomePagePreference(context, identityManager);
  }
}
