/*
 * Declares the hook through which Dagger injects fields into an ActiveCallMicrophoneService.
 */
package com.evterio.comm.core.callwake;

public interface ActiveCallMicrophoneService_GeneratedInjector {
  void injectActiveCallMicrophoneService(ActiveCallMicrophoneService activeCallMicrophoneService);
}
