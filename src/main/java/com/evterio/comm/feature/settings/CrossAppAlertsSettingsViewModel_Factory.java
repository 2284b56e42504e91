/*
 * Creates CrossAppAlertsSettingsViewModel from a Context provider. create wraps the provider, and
 * every get call reads a Context from it and hands it to newInstance, which runs the constructor,
 * so each call yields a separate view model.
 */
package com.evterio.comm.feature.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CrossAppAlertsSettingsViewModel_Factory implements Factory<CrossAppAlertsSettingsViewModel> {
  private final Provider<Context> contextProvider;

  public CrossAppAlertsSettingsViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CrossAppAlertsSettingsViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static CrossAppAlertsSettingsViewModel_Factory create(Provider<Context> contextProvider) {
    return new CrossAppAlertsSettingsViewModel_Factory(contextProvider);
  }

  /**
   * Lets callers with a Context build the view model without going through a provider.
   */
  public static CrossAppAlertsSettingsViewModel newInstance(Context context) {
    return new CrossAppAlertsSettingsViewModel(context);
  }
}
