// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram.extras.custom;

import com.intellij.diagram.DiagramCategory;

public final class CommonDiagramExtras {
  public static final DiagramCategory SELECTION_MODE = new DiagramCategory("Selection Mode", null);

  private CommonDiagramExtras() {
  }
}
