package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.github.jan.supabase.SupabaseClient;

/**
 * Provides the one SupabaseClient through SupabaseModule.supabaseClient. The module method takes
 * no arguments, so one shared factory instance serves every create() call.
 */
public final class SupabaseModule_SupabaseClientFactory implements Factory<SupabaseClient> {
  @Override
  public SupabaseClient get() {
    return supabaseClient();
  }

  public static SupabaseModule_SupabaseClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SupabaseClient supabaseClient() {
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.supabaseClient());
  }

  private static final class InstanceHolder {
    static final SupabaseModule_SupabaseClientFactory INSTANCE =
        new SupabaseModule_SupabaseClientFactory();
  }
}
