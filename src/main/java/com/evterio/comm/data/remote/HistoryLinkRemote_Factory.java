/*
 * Supplies HistoryLinkRemote objects that need four collaborators: the Supabase client, the auth
 * manager, the local identity manager and the device encryption manager. create stores the four
 * providers without resolving them. get resolves all four and passes them to newInstance, the
 * single place that calls the constructor, so the remote can also be built directly from objects
 * the caller already owns.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.LocalIdentityManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class HistoryLinkRemote_Factory implements Factory<HistoryLinkRemote> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  /**
   * Held unresolved like the others; the identity and encryption managers are fetched only when
   * get runs.
   */
  private final Provider<LocalIdentityManager> identityManagerProvider;

  private final Provider<DeviceEncryptionManager> encryptionProvider;

  public HistoryLinkRemote_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<DeviceEncryptionManager> encryptionProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.encryptionProvider = encryptionProvider;
  }

  @Override
  public HistoryLinkRemote get() {
    // Resolves the four providers in constructor order on each call, so every call returns a new
    // HistoryLinkRemote; whether the four dependencies are shared depends on their own scoping.
    return newInstance(clientProvider.get(), authProvider.get(), identityManagerProvider.get(), encryptionProvider.get());
  }

  public static HistoryLinkRemote_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<DeviceEncryptionManager> encryptionProvider) {
    return new HistoryLinkRemote_Factory(clientProvider, authProvider, identityManagerProvider, encryptionProvider);
  }

  /**
   * All four parameter types differ, so reordering them fails to compile instead of mixing up
   * dependencies.
   */
  public static HistoryLinkRemote newInstance(SupabaseClient client, SupabaseAuthManager auth,
      LocalIdentityManager identityManager, DeviceEncryptionManager encryption) {
    return new HistoryLinkRemote(client, auth, identityManager, encryption);
  }
}
