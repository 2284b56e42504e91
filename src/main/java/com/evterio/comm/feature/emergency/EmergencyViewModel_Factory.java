/*
 * Builds EmergencyViewModel instances for Dagger. The constructor or create stores one provider
 * per dependency. Each get() pulls one value from each of the four providers and hands them to
 * newInstance, which calls the ViewModel constructor directly. newInstance also lets a caller that
 * already holds the repository, use case, client and context skip the providers.
 */
package com.evterio.comm.feature.emergency;

import android.content.Context;

import com.evterio.comm.domain.repository.EmergencyRepository;
import com.evterio.comm.domain.usecase.EmergencyCheckInUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class EmergencyViewModel_Factory implements Factory<EmergencyViewModel> {
  private final Provider<EmergencyRepository> repoProvider;

  private final Provider<EmergencyCheckInUseCase> checkInProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<Context> contextProvider;

  public EmergencyViewModel_Factory(Provider<EmergencyRepository> repoProvider,
      Provider<EmergencyCheckInUseCase> checkInProvider, Provider<SupabaseClient> clientProvider,
      Provider<Context> contextProvider) {
    this.repoProvider = repoProvider;
    this.checkInProvider = checkInProvider;
    this.clientProvider = clientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EmergencyViewModel get() {
    // Every call asks each provider again, left to right, and builds a new ViewModel, so no
    // instance is cached here. Whether the dependencies themselves are shared depends on how those
    // providers are scoped.
    return newInstance(repoProvider.get(), checkInProvider.get(), clientProvider.get(), contextProvider.get());
  }

  public static EmergencyViewModel_Factory create(Provider<EmergencyRepository> repoProvider,
      Provider<EmergencyCheckInUseCase> checkInProvider, Provider<SupabaseClient> clientProvider,
      Provider<Context> contextProvider) {
    return new EmergencyViewModel_Factory(repoProvider, checkInProvider, clientProvider, contextProvider);
  }

  public static EmergencyViewModel newInstance(EmergencyRepository repo,
      EmergencyCheckInUseCase checkIn, SupabaseClient client, Context context) {
    return new EmergencyViewModel(repo, checkIn, client, context);
  }
}
