/*
 * Builds ProfilePhotoActionsViewModel for the dependency graph. The factory keeps a provider of
 * ProfilePhotoStore, resolves it when get() is called, and passes the store to the view model's
 * constructor.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.core.profile.ProfilePhotoStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfilePhotoActionsViewModel_Factory implements Factory<ProfilePhotoActionsViewModel> {
  /**
   * The provider is stored rather than the store itself, so the store is resolved only when a view
   * model is requested.
   */
  private final Provider<ProfilePhotoStore> profilePhotoStoreProvider;

  public ProfilePhotoActionsViewModel_Factory(Provider<ProfilePhotoStore> profilePhotoStoreProvider) {
    this.profilePhotoStoreProvider = profilePhotoStoreProvider;
  }

  @Override
  public ProfilePhotoActionsViewModel get() {
    // Asks the provider again and builds a new view model on every call; this class caches
    // nothing.
    return newInstance(profilePhotoStoreProvider.get());
  }

  public static ProfilePhotoActionsViewModel_Factory create(
      Provider<ProfilePhotoStore> profilePhotoStoreProvider) {
    return new ProfilePhotoActionsViewModel_Factory(profilePhotoStoreProvider);
  }

  /**
   * Lets a caller that already holds a ProfilePhotoStore build the view model without a provider.
   */
  public static ProfilePhotoActionsViewModel newInstance(ProfilePhotoStore profilePhotoStore) {
    return new ProfilePhotoActionsViewModel(profilePhotoStore);
  }
}
