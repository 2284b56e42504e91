/*
 * Builds SOS wake workers by combining two values known only at run time, the context and the
 * worker parameters, with five injected dependencies: the auth manager, the local identity DAO,
 * the contact SOS chat repository, and the contact and channel DAOs. get pulls one value from each
 * provider per call and passes everything to newInstance, which runs the worker constructor. The
 * class is not a plain Factory, since its get takes two extra arguments. Callers reach it through
 * the assisted factory adapter.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.dao.ContactDao;
import com.evterio.comm.data.local.dao.LocalIdentityDao;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.feature.chat.ContactSosChatRepository;

import dagger.internal.Provider;

public final class ContactSosWakeWorker_Factory {
  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityDao> identityProvider;

  private final Provider<ContactSosChatRepository> sosProvider;

  private final Provider<ContactDao> contactsProvider;

  private final Provider<ChannelDao> channelsProvider;

  /**
   * Stores the five providers without calling them; nothing is fetched until a worker is
   * requested.
   */
  public ContactSosWakeWorker_Factory(Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityDao> identityProvider, Provider<ContactSosChatRepository> sosProvider,
      Provider<ContactDao> contactsProvider, Provider<ChannelDao> channelsProvider) {
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.sosProvider = sosProvider;
    this.contactsProvider = contactsProvider;
    this.channelsProvider = channelsProvider;
  }

  /**
   * Runs once per worker creation, and each provider is asked again, so the worker holds whatever
   * instance its provider returns at that moment.
   */
  public ContactSosWakeWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, authProvider.get(), identityProvider.get(), sosProvider.get(), contactsProvider.get(), channelsProvider.get());
  }

  public static ContactSosWakeWorker_Factory create(Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityDao> identityProvider, Provider<ContactSosChatRepository> sosProvider,
      Provider<ContactDao> contactsProvider, Provider<ChannelDao> channelsProvider) {
    return new ContactSosWakeWorker_Factory(authProvider, identityProvider, sosProvider, contactsProvider, channelsProvider);
  }

  /**
   * Argument order matches the worker constructor exactly: the two run-time values first, then the
   * five dependencies.
   */
  public static ContactSosWakeWorker newInstance(Context context, WorkerParameters workerParams,
      SupabaseAuthManager auth, LocalIdentityDao identity, ContactSosChatRepository sos,
      ContactDao contacts, ChannelDao channels) {
    return new ContactSosWakeWorker(context, workerParams, auth, identity, sos, contacts, channels);
  }
}
