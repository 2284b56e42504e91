/*
 * Declares the single method through which Hilt injects the fields of a LiveLocationShareService.
 */
package com.evterio.comm.feature.chat;

public interface LiveLocationShareService_GeneratedInjector {
  void injectLiveLocationShareService(LiveLocationShareService liveLocationShareService);
}
