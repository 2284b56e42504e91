/*
 * Declares the single hook a component calls to fill the messaging service's fields.
 */
package com.evterio.comm.core.push;

public interface AnonIncogFirebaseMessagingService_GeneratedInjector {
  void injectAnonIncogFirebaseMessagingService(
      AnonIncogFirebaseMessagingService anonIncogFirebaseMessagingService);
}
