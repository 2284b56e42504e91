/*
 * Declares the hook through which Dagger injects a CommsContinuityService's fields.
 */
package com.evterio.comm.core.continuity;

public interface CommsContinuityService_GeneratedInjector   {
  void injectCommsContinuityService(CommsContinuityService commsContinuityService);
}
