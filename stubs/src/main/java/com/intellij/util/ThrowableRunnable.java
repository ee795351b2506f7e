// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
  void run() throws T;
}
