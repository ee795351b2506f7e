// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.util.function.Function;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

/**
 * Type-to-find in a list; the typed text is matched against each item's text.
 */
public class ListSpeedSearch<T> {
  private final JList<T> myList;
  private final Function<? super T, String> myToString;

  /**
   * Installs nothing, unlike the IDE's search.
   */
  public ListSpeedSearch(@NotNull JList<T> list, @NotNull Function<? super T, String> convertor) {
    myList = list;
    myToString = convertor;
  }
}
