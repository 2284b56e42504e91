/*
 * Creates HomeWeatherViewModel objects for Dagger: get() asks the single Context provider for a
 * value and hands it to newInstance(), which calls the constructor, so each get() yields a new
 * view model.
 */
package com.evterio.comm.feature.home;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeWeatherViewModel_Factory implements Factory<HomeWeatherViewModel> {
  private final Provider<Context> contextProvider;

  public HomeWeatherViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeWeatherViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static HomeWeatherViewModel_Factory create(Provider<Context> contextProvider) {
    return new HomeWeatherViewModel_Factory(contextProvider);
  }

  public static HomeWeatherViewModel newInstance(Context context) {
    return new HomeWeatherViewModel(context);
  }
}
