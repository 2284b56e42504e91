/*
 * Assembles FeedbackViewModel from three dependencies: a Supabase client, a diagnostics helper and
 * a remote messaging repository. create captures one provider for each, and get pulls a value from
 * every provider and passes them to newInstance, which calls the constructor. Nothing is cached
 * between calls, so each get builds a new view model from whatever the providers return at that
 * moment.
 */
package com.evterio.comm.feature.settings;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class FeedbackViewModel_Factory implements Factory<FeedbackViewModel> {
  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<RemoteMessagingRepository> remoteProvider;

  public FeedbackViewModel_Factory(Provider<SupabaseClient> supabaseProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<RemoteMessagingRepository> remoteProvider) {
    this.supabaseProvider = supabaseProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.remoteProvider = remoteProvider;
  }

  @Override
  public FeedbackViewModel get() {
    // Arguments go in constructor order, client, diagnostics, then repository; swapping providers
    // of the same shape here would compile but mis-wire the view model.
    return newInstance(supabaseProvider.get(), diagnosticsProvider.get(), remoteProvider.get());
  }

  public static FeedbackViewModel_Factory create(Provider<SupabaseClient> supabaseProvider,
      Provider<SafeDiagnostics> diagnosticsProvider,
      Provider<RemoteMessagingRepository> remoteProvider) {
    return new FeedbackViewModel_Factory(supabaseProvider, diagnosticsProvider, remoteProvider);
  }

  /**
   * Static construction path for callers that already hold all three dependencies.
   */
  public static FeedbackViewModel newInstance(SupabaseClient supabase, SafeDiagnostics diagnostics,
      RemoteMessagingRepository remote) {
    return new FeedbackViewModel(supabase, diagnostics, remote);
  }
}
