// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2DView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a diagram looks: its display settings, tooltips and view setup.
 */
public abstract class DiagramPresentationModel {
  private final DiagramState myPresentation = new DiagramState();

  @NotNull
  public DiagramState getPresentation() {
    return myPresentation;
  }

  public void customizeSettings(Graph2DView view, EditMode editMode) {
  }

  @Nullable
  public String getNodeTooltip(DiagramNode node) {
    return node.getTooltip();
  }

  @Nullable
  public String getEdgeTooltip(DiagramEdge edge) {
    return null;
  }
}
