// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

@FunctionalInterface
public interface Predicate<T> {
  boolean apply(T input);
}
