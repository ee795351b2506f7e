// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

@FunctionalInterface
public interface ThrowablePairConsumer<S, T, E extends Throwable> {
  void consume(S s, T t) throws E;
}
