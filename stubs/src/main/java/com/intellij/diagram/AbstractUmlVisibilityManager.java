// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractUmlVisibilityManager implements DiagramVisibilityManager {
  private VisibilityLevel myCurrentLevel;

  @Nullable
  public VisibilityLevel getCurrentVisibilityLevel() {
    return myCurrentLevel;
  }

  public void setCurrentVisibilityLevel(@Nullable VisibilityLevel level) {
    myCurrentLevel = level;
  }

  @Override
  public boolean isRelayoutNeeded() {
    return false;
  }
}
