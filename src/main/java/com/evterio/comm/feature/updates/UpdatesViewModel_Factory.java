/*
 * Builds UpdatesViewModel instances for Dagger from six providers kept in final fields. The
 * constructor and the static create method only store those providers. Each get call pulls one
 * value from every provider and passes them to newInstance, which calls the view model constructor
 * with the same arguments in the same order. Code that already holds all six dependencies can call
 * newInstance directly and skip the providers.
 */
package com.evterio.comm.feature.updates;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class UpdatesViewModel_Factory implements Factory<UpdatesViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<LocalIdentityManager> identityManagerProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  private final Provider<Context> contextProvider;

  public UpdatesViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SupabaseClient> clientProvider, Provider<PeopleRepository> peopleProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.clientProvider = clientProvider;
    this.peopleProvider = peopleProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public UpdatesViewModel get() {
    // Every provider is asked once per call, so repeated get calls build separate view models.
    // Whether they share a client, repository or context depends on how those providers are
    // scoped, not on this class. If any provider throws, get throws before a view model is built.
    return newInstance(savedStateHandleProvider.get(), clientProvider.get(), peopleProvider.get(), identityManagerProvider.get(), externalActivityGuardProvider.get(), contextProvider.get());
  }

  public static UpdatesViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SupabaseClient> clientProvider, Provider<PeopleRepository> peopleProvider,
      Provider<LocalIdentityManager> identityManagerProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<Context> contextProvider) {
    // Has the same effect as calling the constructor; it is the static entry point that Dagger
    // wiring uses to obtain the factory.
    return new UpdatesViewModel_Factory(savedStateHandleProvider, clientProvider, peopleProvider, identityManagerProvider, externalActivityGuardProvider, contextProvider);
  }

  public static UpdatesViewModel newInstance(SavedStateHandle savedStateHandle,
      SupabaseClient client, PeopleRepository people, LocalIdentityManager identityManager,
      ExternalActivityGuard externalActivityGuard, Context context) {
    // The argument order must match the UpdatesViewModel constructor exactly. Adding, removing or
    // reordering a dependency means changing this call, get, create, the constructor and the
    // fields together.
    return new UpdatesViewModel(savedStateHandle, client, people, identityManager, externalActivityGuard, context);
  }
}
