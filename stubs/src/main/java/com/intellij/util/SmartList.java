// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A list meant to hold few elements.
 */
public class SmartList<E> extends ArrayList<E> {
  /**
   * Unlike the platform's SmartList, which keeps one element without an array, this is a plain
   * ArrayList.
   */
  public SmartList() {
    super(1);
  }

  public SmartList(E element) {
    super(1);
    add(element);
  }

  public SmartList(@NotNull Collection<? extends E> elements) {
    super(elements);
  }

  @SafeVarargs
  public SmartList(E @NotNull ... elements) {
    super(Arrays.asList(elements));
  }
}
