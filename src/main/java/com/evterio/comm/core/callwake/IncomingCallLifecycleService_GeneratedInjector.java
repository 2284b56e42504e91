/*
 * Declares the hook through which Dagger injects fields into an IncomingCallLifecycleService.
 */
package com.evterio.comm.core.callwake;

public interface IncomingCallLifecycleService_GeneratedInjector {
  void injectIncomingCallLifecycleService(IncomingCallLifecycleService incomingCallLifecycleService);
}
