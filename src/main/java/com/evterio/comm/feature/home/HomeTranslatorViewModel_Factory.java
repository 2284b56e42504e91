/*
 * Builds HomeTranslatorViewModel instances for Dagger from a single ChatTranslationClient
 * provider. get() resolves the provider on each call and passes the client to newInstance, which
 * calls the constructor. newInstance also serves callers that already hold a client.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.data.remote.ChatTranslationClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class HomeTranslatorViewModel_Factory implements Factory<HomeTranslatorViewModel> {
  private final Provider<ChatTranslationClient> clientProvider;

  public HomeTranslatorViewModel_Factory(Provider<ChatTranslationClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public HomeTranslatorViewModel get() {
    // A new ViewModel is built on every call. Whether the translation client is shared between
    // ViewModels depends on how its provider is scoped.
    return newInstance(clientProvider.get());
  }

  public static HomeTranslatorViewModel_Factory create(
      Provider<ChatTranslationClient> clientProvider) {
    return new HomeTranslatorViewModel_Factory(clientProvider);
  }

  public static HomeTranslatorViewModel newInstance(ChatTranslationClient client) {
    return new HomeTranslatorViewModel(client);
  }
}
