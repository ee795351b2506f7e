// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import java.util.Comparator;
import org.jetbrains.annotations.Nullable;

public interface DiagramVisibilityManager {
  VisibilityLevel[] getVisibilityLevels();

  @Nullable
  VisibilityLevel getVisibilityLevel(Object element);

  Comparator<VisibilityLevel> getComparator();

  boolean isRelayoutNeeded();
}
