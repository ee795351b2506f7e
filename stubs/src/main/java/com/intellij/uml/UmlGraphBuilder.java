// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.uml;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.GraphDataModel;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The diagram builder of the UML diagrams; there is no graph behind it here.
 */
public class UmlGraphBuilder extends DiagramBuilder implements GraphBuilder<DiagramNode, DiagramEdge> {
  private final Project myProject;
  private final Graph2D myGraph;
  private final Graph2DView myView;
  private final DiagramDataModel myDataModel;
  private final DiagramState myPresentation = new DiagramState();

  public UmlGraphBuilder(@NotNull Project project, Graph2D graph, Graph2DView view, @NotNull DiagramDataModel dataModel) {
    myProject = project;
    myGraph = graph;
    myView = view;
    myDataModel = dataModel;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public DiagramProvider getProvider() {
    return myDataModel.getProvider();
  }

  @NotNull
  @Override
  public DiagramDataModel getDataModel() {
    return myDataModel;
  }

  @NotNull
  @Override
  public DiagramState getPresentation() {
    return myPresentation;
  }

  @Override
  public Graph2D getGraph() {
    return myGraph;
  }

  @Override
  public Graph2DView getView() {
    return myView;
  }

  @NotNull
  @Override
  public EditorColorsScheme getColorScheme() {
    return EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
  }

  @Override
  public GraphDataModel<DiagramNode, DiagramEdge> getGraphDataModel() {
    return new GraphDataModel<DiagramNode, DiagramEdge>() {
      @NotNull
      @Override
      public Collection<DiagramNode> getNodes() {
        return new ArrayList<>(myDataModel.getNodes());
      }

      @NotNull
      @Override
      public Collection<DiagramEdge> getEdges() {
        return new ArrayList<>(myDataModel.getEdges());
      }
    };
  }

  @Nullable
  @Override
  public Node getNode(DiagramNode node) {
    // Always null here, as are getNodeObject and getEdgeObject: no graph nodes or edges are kept,
    // while the IDE's builder maps each diagram node and edge to its graph counterpart.
    return null;
  }

  @Nullable
  @Override
  public DiagramNode getNodeObject(Node node) {
    return null;
  }

  @Nullable
  @Override
  public DiagramEdge getEdgeObject(Edge edge) {
    return null;
  }

  @Override
  public void dispose() {
  }
}
