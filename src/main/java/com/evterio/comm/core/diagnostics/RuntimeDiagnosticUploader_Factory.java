/*
 * Supplies RuntimeDiagnosticUploader instances to Dagger. It resolves an Android Context, a
 * SupabaseClient, the SupabaseAuthManager and SafeDiagnostics, then passes them to the uploader's
 * constructor. create and the constructor only store the providers; resolution happens anew on
 * each get.
 */
package com.evterio.comm.core.diagnostics;

import android.content.Context;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RuntimeDiagnosticUploader_Factory implements Factory<RuntimeDiagnosticUploader> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public RuntimeDiagnosticUploader_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public RuntimeDiagnosticUploader get() {
    // Builds a new uploader on every call, after querying the four providers in the order context,
    // client, auth, diagnostics. An exception from any provider aborts construction, though the
    // providers queried before it have already run.
    return newInstance(contextProvider.get(), clientProvider.get(), authProvider.get(), diagnosticsProvider.get());
  }

  public static RuntimeDiagnosticUploader_Factory create(
      Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new RuntimeDiagnosticUploader_Factory(contextProvider, clientProvider, authProvider, diagnosticsProvider);
  }

  // Builds an uploader directly from values a caller already holds, with no providers involved.
  public static RuntimeDiagnosticUploader newInstance(Context context, SupabaseClient client,
      SupabaseAuthManager auth, SafeDiagnostics diagnostics) {
    return new RuntimeDiagnosticUploader(context, client, auth, diagnostics);
  }
}
