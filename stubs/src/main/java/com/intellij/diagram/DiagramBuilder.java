// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ties a diagram's data model to its graph and view.
 */
public abstract class DiagramBuilder implements Disposable {
  @NotNull
  public abstract Project getProject();

  @NotNull
  public abstract DiagramProvider getProvider();

  @NotNull
  public abstract DiagramDataModel getDataModel();

  @NotNull
  public abstract DiagramState getPresentation();

  public abstract Graph2D getGraph();

  public abstract Graph2DView getView();

  @NotNull
  public abstract EditorColorsScheme getColorScheme();

  @Nullable
  public abstract Node getNode(DiagramNode node);

  @Nullable
  public abstract DiagramNode getNodeObject(Node node);

  @Nullable
  public abstract DiagramEdge getEdgeObject(Edge edge);
}
