/*
 * Declares the hook through which Dagger injects fields into a CommsCallActivity.
 */
package com.evterio.comm.calls.ui;

public interface CommsCallActivity_GeneratedInjector {
  void injectCommsCallActivity(CommsCallActivity commsCallActivity);
}
