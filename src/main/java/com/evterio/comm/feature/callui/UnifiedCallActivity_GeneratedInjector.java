/*
 * Lets the component inject fields into a given UnifiedCallActivity.
 */
package com.evterio.comm.feature.callui;

public interface UnifiedCallActivity_GeneratedInjector {
  void injectUnifiedCallActivity(UnifiedCallActivity unifiedCallActivity);
}
