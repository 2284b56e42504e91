/*
 * Constructs SessionViewModel instances for Dagger from an AuthRepository, the
 * SupabaseAuthManager, a SecurePasscodeStore and a HomePagePreference. create stores the four
 * providers, and get resolves them. The resolved values go to newInstance, which invokes the view
 * model constructor with them in a fixed order.
 */
package com.evterio.comm.core.navigation;

import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SessionViewModel_Factory implements Factory<SessionViewModel> {
  // Two auth-related providers coexist. authProvider supplies the AuthRepository and maps to the
  // constructor's auth parameter, while remoteAuthProvider supplies the SupabaseAuthManager and
  // maps to remoteAuth.
  private final Provider<AuthRepository> authProvider;

  private final Provider<SupabaseAuthManager> remoteAuthProvider;

  private final Provider<SecurePasscodeStore> passcodesProvider;

  private final Provider<HomePagePreference> homePagePreferenceProvider;

  public SessionViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<SupabaseAuthManager> remoteAuthProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<HomePagePreference> homePagePreferenceProvider) {
    this.authProvider = authProvider;
    this.remoteAuthProvider = remoteAuthProvider;
    this.passcodesProvider = passcodesProvider;
    this.homePagePreferenceProvider = homePagePreferenceProvider;
  }

  @Override
  public SessionViewModel get() {
    // Resolves the providers in constructor order (auth, remote auth, passcodes, home page
    // preference) and returns a new view model on each call.
    return newInstance(authProvider.get(), remoteAuthProvider.get(), passcodesProvider.get(), homePagePreferenceProvider.get());
  }

  public static SessionViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<SupabaseAuthManager> remoteAuthProvider,
      Provider<SecurePasscodeStore> passcodesProvider,
      Provider<HomePagePreference> homePagePreferenceProvider) {
    return new SessionViewModel_Factory(authProvider, remoteAuthProvider, passcodesProvider, homePagePreferenceProvider);
  }

  public static SessionViewModel newInstance(AuthRepository auth, SupabaseAuthManager remoteAuth,
      SecurePasscodeStore passcodes, HomePagePreference homePagePreference) {
    return new SessionViewModel(auth, remoteAuth, passcodes, homePagePreference);
  }
}
