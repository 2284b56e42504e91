/*
 * Dagger factory for ProfileAvatarViewModel, combining a ProfileAvatarResolver, a
 * ProfilePhotoStore and the SupabaseAuthManager. create stores the three providers, and get
 * resolves them in constructor order and hands them to newInstance.
 * ProfileAvatarViewModel_HiltModules registers the view model class as a key, and this factory
 * supplies the instance itself.
 */
package com.evterio.comm.core.profile;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileAvatarViewModel_Factory implements Factory<ProfileAvatarViewModel> {
  private final Provider<ProfileAvatarResolver> resolverProvider;

  private final Provider<ProfilePhotoStore> profilePhotoStoreProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public ProfileAvatarViewModel_Factory(Provider<ProfileAvatarResolver> resolverProvider,
      Provider<ProfilePhotoStore> profilePhotoStoreProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.resolverProvider = resolverProvider;
    this.profilePhotoStoreProvider = profilePhotoStoreProvider;
    this.authProvider = authProvider;
  }

  /**
   * Each call resolves all three providers and builds a new view model. The factory keeps no
   * instance, so any reuse across calls has to come from whoever calls get.
   */
  @Override
  public ProfileAvatarViewModel get() {
    return newInstance(resolverProvider.get(), profilePhotoStoreProvider.get(), authProvider.get());
  }

  public static ProfileAvatarViewModel_Factory create(
      Provider<ProfileAvatarResolver> resolverProvider,
      Provider<ProfilePhotoStore> profilePhotoStoreProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new ProfileAvatarViewModel_Factory(resolverProvider, profilePhotoStoreProvider, authProvider);
  }

  public static ProfileAvatarViewModel newInstance(ProfileAvatarResolver resolver,
      ProfilePhotoStore profilePhotoStore, SupabaseAuthManager auth) {
    return new ProfileAvatarViewModel(resolver, profilePhotoStore, auth);
  }
}
