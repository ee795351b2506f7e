// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractDiagramNodeContentManager implements DiagramNodeContentManager {
  private final Set<DiagramCategory> myEnabledCategories = new HashSet<>();

  @Override
  public void setEnabled(DiagramCategory category, boolean enabled) {
    if (enabled) {
      myEnabledCategories.add(category);
    }
    else {
      myEnabledCategories.remove(category);
    }
  }
}
