// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColorPickerListenerFactory {
  /**
   * Listeners come from the host's extensions; none are registered here.
   */
  @NotNull
  public static List<ColorPickerListener> createListenersFor(@Nullable Object element) {
    return Collections.emptyList();
  }
}
