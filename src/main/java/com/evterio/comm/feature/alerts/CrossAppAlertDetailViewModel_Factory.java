/*
 * Creates CrossAppAlertDetailViewModel from a SavedStateHandle, a Supabase client and a Context,
 * each resolved from its provider when get runs.
 */
package com.evterio.comm.feature.alerts;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class CrossAppAlertDetailViewModel_Factory implements Factory<CrossAppAlertDetailViewModel> {
  /**
   * The SavedStateHandle comes from a provider like the other two dependencies. Each view model
   * receives whatever handle that binding supplies at the moment get is called.
   */
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<Context> contextProvider;

  public CrossAppAlertDetailViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<Context> contextProvider) {
    this.savedProvider = savedProvider;
    this.supabaseProvider = supabaseProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CrossAppAlertDetailViewModel get() {
    // Providers are read in the order saved state, client, context, and newInstance receives them
    // in that same order.
    return newInstance(savedProvider.get(), supabaseProvider.get(), contextProvider.get());
  }

  public static CrossAppAlertDetailViewModel_Factory create(Provider<SavedStateHandle> savedProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<Context> contextProvider) {
    return new CrossAppAlertDetailViewModel_Factory(savedProvider, supabaseProvider, contextProvider);
  }

  public static CrossAppAlertDetailViewModel newInstance(SavedStateHandle saved,
      SupabaseClient supabase, Context context) {
    return new CrossAppAlertDetailViewModel(saved, supabase, context);
  }
}
