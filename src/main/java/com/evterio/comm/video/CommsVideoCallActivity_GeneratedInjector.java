/*
 * Declares the method through which a Dagger component injects fields into a
 * CommsVideoCallActivity.
 */
package com.evterio.comm.video;

public interface CommsVideoCallActivity_GeneratedInjector {
  void injectCommsVideoCallActivity(CommsVideoCallActivity commsVideoCallActivity);
}
