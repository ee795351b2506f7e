// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

public interface CatchingConsumer<T, E extends Exception> extends Consumer<T> {
  void consume(E e);
}
