/*
 * Creates SafeDiagnostics objects for Dagger, each from a Context taken from the stored provider
 * at the moment get is called.
 */
package com.evterio.comm.core.diagnostics;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SafeDiagnostics_Factory implements Factory<SafeDiagnostics> {
  private final Provider<Context> contextProvider;

  public SafeDiagnostics_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SafeDiagnostics get() {
    // No caching happens here: two calls to get produce two distinct SafeDiagnostics objects.
    return newInstance(contextProvider.get());
  }

  public static SafeDiagnostics_Factory create(
      Provider<Context> contextProvider) {
    return new SafeDiagnostics_Factory(contextProvider);
  }

  public static SafeDiagnostics newInstance(Context context) {
    return new SafeDiagnostics(context);
  }
}
