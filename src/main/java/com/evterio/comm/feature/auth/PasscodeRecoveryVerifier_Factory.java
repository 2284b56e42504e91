/*
 * Builds PasscodeRecoveryVerifier instances from a SupabaseClient provider and a
 * LocalIdentityManager provider. create stores both providers, and each get call reads one value
 * from each and passes them to newInstance. AuthViewModel_Factory takes a provider of this same
 * verifier type, so this factory can sit upstream of it.
 */
package com.evterio.comm.feature.auth;

import com.evterio.comm.core.security.LocalIdentityManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class PasscodeRecoveryVerifier_Factory implements Factory<PasscodeRecoveryVerifier> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  public PasscodeRecoveryVerifier_Factory(Provider<SupabaseClient> clientProvider,
      Provider<LocalIdentityManager> identityManagerProvider) {
    this.clientProvider = clientProvider;
    this.identityManagerProvider = identityManagerProvider;
  }

  @Override
  public PasscodeRecoveryVerifier get() {
    // The client is read before the identity manager, in the verifier constructor's argument
    // order.
    return newInstance(clientProvider.get(), identityManagerProvider.get());
  }

  public static PasscodeRecoveryVerifier_Factory create(
      Provider<SupabaseClient> clientProvider,
      Provider<LocalIdentityManager> identityManagerProvider) {
    return new PasscodeRecoveryVerifier_Factory(clientProvider, identityManagerProvider);
  }

  /**
   * Static, so callers holding both dependencies can build a verifier directly; it only forwards
   * the two arguments.
   */
  public static PasscodeRecoveryVerifier newInstance(SupabaseClient client,
      LocalIdentityManager identityManager) {
    return new PasscodeRecoveryVerifier(client, identityManager);
  }
}
