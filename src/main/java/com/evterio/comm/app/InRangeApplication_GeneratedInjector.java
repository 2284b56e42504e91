/*
 * Declares one method that receives an InRangeApplication for injection.
 */
package com.evterio.comm.app;

public interface InRangeApplication_GeneratedInjector {
  void injectInRangeApplication(InRangeApplication inRangeApplication);
}
