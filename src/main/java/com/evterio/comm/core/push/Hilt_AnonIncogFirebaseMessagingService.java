/*
 * Gives AnonIncogFirebaseMessagingService its injection component and injects its fields once,
 * when onCreate starts. componentManager() builds one ServiceComponentManager for this service on
 * first use and hands back that same one afterwards. inject() casts the component from
 * generatedComponent() to the service's injector and passes it this service, and the injected flag
 * turns repeat calls into no-ops.
 */
package com.evterio.comm.core.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;
import java.lang.Object;
import java.lang.Override;

/**
 * Hilt's base for the @AndroidEntryPoint service, in the form Hilt generates it: onCreate injects
 * the service's fields through the service component before the service runs.
 */
public abstract class Hilt_AnonIncogFirebaseMessagingService extends FirebaseMessagingService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    // Fields are injected before super.onCreate() runs, so they are set for every later callback.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      // Rechecking under the lock keeps two threads that both saw null from building two managers.
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((AnonIncogFirebaseMessagingService_GeneratedInjector) this.generatedComponent()).injectAnonIncogFirebaseMessagingService(UnsafeCasts.<AnonIncogFirebaseMessagingService>unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }
}
