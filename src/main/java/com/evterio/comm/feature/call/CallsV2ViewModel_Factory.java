/*
 * Builds CallsV2ViewModel instances from five providers for the dependency graph. The constructor
 * or create() only stores the providers. Each get() then pulls one value from every provider and
 * passes them in a fixed order to newInstance, which calls the view-model constructor. newInstance
 * can also be called directly with ready-made dependencies, which skips the providers entirely.
 */
package com.evterio.comm.feature.call;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.domain.repository.PeopleRepository;
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallsV2ViewModel_Factory implements Factory<CallsV2ViewModel> {
  /**
   * Providers are kept instead of their values so each get() resolves dependencies at that moment;
   * whether the same object comes back each time is decided by each provider's own scope.
   */
  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<CallHistoryRepository> historyProvider;

  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  private final Provider<CallsOnDemandSupport> callsOnDemandSupportProvider;

  public CallsV2ViewModel_Factory(Provider<PeopleRepository> peopleProvider,
      Provider<CallHistoryRepository> historyProvider, Provider<CallsV2Runtime> runtimeProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<CallsOnDemandSupport> callsOnDemandSupportProvider) {
    this.peopleProvider = peopleProvider;
    this.historyProvider = historyProvider;
    this.runtimeProvider = runtimeProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.callsOnDemandSupportProvider = callsOnDemandSupportProvider;
  }

  @Override
  public CallsV2ViewModel get() {
    // Arguments follow the CallsV2ViewModel constructor order: people, history, runtime, guard,
    // on-demand support. Java evaluates them left to right, so a provider that throws stops the
    // later ones from being called and no view model is built.
    return newInstance(peopleProvider.get(), historyProvider.get(), runtimeProvider.get(), externalActivityGuardProvider.get(), callsOnDemandSupportProvider.get());
  }

  public static CallsV2ViewModel_Factory create(Provider<PeopleRepository> peopleProvider,
      Provider<CallHistoryRepository> historyProvider, Provider<CallsV2Runtime> runtimeProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<CallsOnDemandSupport> callsOnDemandSupportProvider) {
    return new CallsV2ViewModel_Factory(peopleProvider, historyProvider, runtimeProvider, externalActivityGuardProvider, callsOnDemandSupportProvider);
  }

  public static CallsV2ViewModel newInstance(PeopleRepository people, CallHistoryRepository history,
      CallsV2Runtime runtime, ExternalActivityGuard externalActivityGuard,
      CallsOnDemandSupport callsOnDemandSupport) {
    return new CallsV2ViewModel(people, history, runtime, externalActivityGuard, callsOnDemandSupport);
  }
}
