/*
 * Declares a single void method that takes the MainActivity to inject.
 */
package com.evterio.comm.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
