// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class Functions {
  private Functions() {
  }

  @NotNull
  public static <A> Function.Mono<A> id() {
    return a -> a;
  }
}
