// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

@FunctionalInterface
public interface PairConsumer<S, T> {
  void consume(S s, T t);
}
