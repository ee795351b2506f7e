// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

public interface FoldRegion extends RangeMarker {
  void setExpanded(boolean expanded);
}
