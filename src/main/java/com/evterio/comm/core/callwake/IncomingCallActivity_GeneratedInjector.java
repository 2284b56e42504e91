/*
 * Declares the hook through which Dagger injects fields into an IncomingCallActivity.
 */
package com.evterio.comm.core.callwake;

public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
