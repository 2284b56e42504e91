/*
 * Builds HomeSecurityViewModel instances for Dagger from a single AuthRepository provider. get()
 * resolves the provider each time and passes the result to newInstance, which calls the
 * constructor. Callers holding a repository can call newInstance directly.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.domain.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class HomeSecurityViewModel_Factory implements Factory<HomeSecurityViewModel> {
  private final Provider<AuthRepository> authProvider;

  public HomeSecurityViewModel_Factory(Provider<AuthRepository> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public HomeSecurityViewModel get() {
    // A new ViewModel is built on every call. Whether the AuthRepository is shared between
    // ViewModels depends on how its provider is scoped.
    return newInstance(authProvider.get());
  }

  public static HomeSecurityViewModel_Factory create(Provider<AuthRepository> authProvider) {
    return new HomeSecurityViewModel_Factory(authProvider);
  }

  public static HomeSecurityViewModel newInstance(AuthRepository auth) {
    return new HomeSecurityViewModel(auth);
  }
}
