// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram.presentation;

import com.intellij.diagram.DiagramCategory;
import java.util.HashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * The display settings of a diagram: which categories are shown.
 */
public class DiagramState {
  private final Set<DiagramCategory> myEnabledCategories = new HashSet<>();

  public boolean isCategoryEnabled(@NotNull DiagramCategory category) {
    return myEnabledCategories.contains(category);
  }

  public void setCategoryEnabled(@NotNull DiagramCategory category, boolean enabled) {
    if (enabled) {
      myEnabledCategories.add(category);
    }
    else {
      myEnabledCategories.remove(category);
    }
  }
}
