/*
 * Fills a UnifiedCallActivity's call runtime, auth manager, live runtime manager and people
 * repository after the activity already exists. injectMembers pulls one value from each of the
 * four providers and writes it through the static inject methods. Those methods can also be called
 * one at a time with explicit values.
 */
package com.evterio.comm.feature.callui;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.core.runtime.LiveRuntimeManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Assigns the activity's runtime, auth, featureRuntime and people fields directly. Those fields
 * must therefore stay non-private and visible from this package.
 */
public final class UnifiedCallActivity_MembersInjector implements MembersInjector<UnifiedCallActivity> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LiveRuntimeManager> featureRuntimeProvider;

  private final Provider<PeopleRepository> peopleProvider;

  public UnifiedCallActivity_MembersInjector(Provider<CallsV2Runtime> runtimeProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LiveRuntimeManager> featureRuntimeProvider,
      Provider<PeopleRepository> peopleProvider) {
    this.runtimeProvider = runtimeProvider;
    this.authProvider = authProvider;
    this.featureRuntimeProvider = featureRuntimeProvider;
    this.peopleProvider = peopleProvider;
  }

  /**
   * Returns the injector typed as MembersInjector, so callers depend only on the interface.
   */
  public static MembersInjector<UnifiedCallActivity> create(
      Provider<CallsV2Runtime> runtimeProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LiveRuntimeManager> featureRuntimeProvider,
      Provider<PeopleRepository> peopleProvider) {
    return new UnifiedCallActivity_MembersInjector(runtimeProvider, authProvider, featureRuntimeProvider,
        peopleProvider);
  }

  @Override
  public void injectMembers(UnifiedCallActivity instance) {
    // Fields are set in a fixed order: runtime, auth, featureRuntime, people. A provider that
    // throws leaves the later fields unset, so code must not assume all four are present after a
    // failed injection.
    injectRuntime(instance, runtimeProvider.get());
    injectAuth(instance, authProvider.get());
    injectFeatureRuntime(instance, featureRuntimeProvider.get());
    injectPeople(instance, peopleProvider.get());
  }

  /**
   * Each static setter overwrites its field unconditionally, including with null if null is
   * passed.
   */
  public static void injectRuntime(UnifiedCallActivity instance, CallsV2Runtime runtime) {
    instance.runtime = runtime;
  }

  public static void injectAuth(UnifiedCallActivity instance, SupabaseAuthManager auth) {
    instance.auth = auth;
  }

  public static void injectFeatureRuntime(UnifiedCallActivity instance,
      LiveRuntimeManager featureRuntime) {
    instance.featureRuntime = featureRuntime;
  }

  public static void injectPeople(UnifiedCallActivity instance, PeopleRepository people) {
    instance.people = people;
  }
}
