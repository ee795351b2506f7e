// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * Collection helpers.
 */
public final class ContainerUtilRt {
  private ContainerUtilRt() {
  }

  @NotNull
  public static <T> ArrayList<T> newArrayList(@NotNull Iterable<? extends T> elements) {
    ArrayList<T> list = new ArrayList<>();
    for (T element : elements) {
      list.add(element);
    }
    return list;
  }
}
