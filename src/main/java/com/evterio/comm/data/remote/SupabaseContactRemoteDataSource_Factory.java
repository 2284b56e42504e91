/*
 * Supplies SupabaseContactRemoteDataSource objects from six providers: the Supabase client, the
 * auth manager, the contact, channel and trusted-device DAOs, and the InRangeDatabase itself.
 * create stores the providers unresolved. get resolves all six in constructor order and passes
 * them to newInstance, the single place that calls the constructor. The data source therefore
 * receives both the three DAOs and the database object that the graph binds.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.TrustedDeviceDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class SupabaseContactRemoteDataSource_Factory implements Factory<SupabaseContactRemoteDataSource> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<ContactDao> contactsProvider;

  private final Provider<ChannelDao> channelsProvider;

  private final Provider<TrustedDeviceDao> devicesProvider;

  /**
   * The database itself is injected alongside the DAOs, so the data source holds the database
   * object as well as each DAO.
   */
  private final Provider<InRangeDatabase> databaseProvider;

  public SupabaseContactRemoteDataSource_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<ContactDao> contactsProvider,
      Provider<ChannelDao> channelsProvider, Provider<TrustedDeviceDao> devicesProvider,
      Provider<InRangeDatabase> databaseProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.contactsProvider = contactsProvider;
    this.channelsProvider = channelsProvider;
    this.devicesProvider = devicesProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SupabaseContactRemoteDataSource get() {
    // Each call resolves all six providers again and returns a new
    // SupabaseContactRemoteDataSource; whether the client, DAOs and database are shared depends on
    // how their own bindings are scoped.
    return newInstance(clientProvider.get(), authProvider.get(), contactsProvider.get(), channelsProvider.get(), devicesProvider.get(), databaseProvider.get());
  }

  public static SupabaseContactRemoteDataSource_Factory create(
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<ContactDao> contactsProvider, Provider<ChannelDao> channelsProvider,
      Provider<TrustedDeviceDao> devicesProvider, Provider<InRangeDatabase> databaseProvider) {
    return new SupabaseContactRemoteDataSource_Factory(clientProvider, authProvider, contactsProvider, channelsProvider, devicesProvider, databaseProvider);
  }

  /**
   * Parameter order must match the constructor; all six types differ, so a swap is caught at
   * compile time.
   */
  public static SupabaseContactRemoteDataSource newInstance(SupabaseClient client,
      SupabaseAuthManager auth, ContactDao contacts, ChannelDao channels, TrustedDeviceDao devices,
      InRangeDatabase database) {
    return new SupabaseContactRemoteDataSource(client, auth, contacts, channels, devices, database);
  }
}
