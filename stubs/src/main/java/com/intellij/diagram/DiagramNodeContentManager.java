// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;

public interface DiagramNodeContentManager {
  boolean isInCategory(Object element, DiagramCategory category, DiagramState presentation);

  DiagramCategory[] getContentCategories();

  void setEnabled(DiagramCategory category, boolean enabled);

  default boolean isEditCategoriesSettings() {
    return true;
  }
}
