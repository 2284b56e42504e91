/*
 * Fills the runtime and people fields of a CommsCallActivity after the activity exists, because
 * Android creates activities itself and passes them no constructor arguments. injectMembers
 * resolves a CallsV2Runtime and a PeopleRepository from the stored providers and writes each value
 * through a static setter. These setters can also be called on their own with values already at
 * hand.
 */
package com.evterio.comm.calls.ui;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class CommsCallActivity_MembersInjector implements MembersInjector<CommsCallActivity> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<PeopleRepository> peopleProvider;

  public CommsCallActivity_MembersInjector(Provider<CallsV2Runtime> runtimeProvider,
      Provider<PeopleRepository> peopleProvider) {
    this.runtimeProvider = runtimeProvider;
    this.peopleProvider = peopleProvider;
  }

  public static MembersInjector<CommsCallActivity> create(
      Provider<CallsV2Runtime> runtimeProvider, Provider<PeopleRepository> peopleProvider) {
    return new CommsCallActivity_MembersInjector(runtimeProvider, peopleProvider);
  }

  @Override
  public void injectMembers(CommsCallActivity instance) {
    // The runtime is assigned before people. Neither setter reads the other field, so each
    // assignment stands alone.
    injectRuntime(instance, runtimeProvider.get());
    injectPeople(instance, peopleProvider.get());
  }

  public static void injectRuntime(CommsCallActivity instance, CallsV2Runtime runtime) {
    instance.runtime = runtime;
  }

  public static void injectPeople(CommsCallActivity instance, PeopleRepository people) {
    instance.people = people;
  }
}
