// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);

  @FunctionalInterface
  interface Mono<T> extends Function<T, T> {
  }
}
