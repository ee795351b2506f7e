// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.uml.presentation;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.uml.core.renderers.DefaultUmlRenderer;
import org.jetbrains.annotations.NotNull;

public class DiagramPresentationModelImpl extends DiagramPresentationModel {
  private final Graph2D myGraph;
  private final Project myProject;
  private final DiagramProvider myProvider;
  private DiagramBuilder myBuilder;
  protected DefaultUmlRenderer myRenderer;

  public DiagramPresentationModelImpl(Graph2D graph, Project project, DiagramProvider provider) {
    myGraph = graph;
    myProject = project;
    myProvider = provider;
  }

  public Graph2D getGraph() {
    return myGraph;
  }

  public Project getProject() {
    return myProject;
  }

  public DiagramProvider getProvider() {
    return myProvider;
  }

  public DiagramBuilder getBuilder() {
    return myBuilder;
  }

  public void setBuilder(DiagramBuilder builder) {
    myBuilder = builder;
  }

  public DefaultUmlRenderer getRenderer() {
    if (myRenderer == null) {
      myRenderer = new DefaultUmlRenderer(myBuilder, createModificationTracker());
    }
    return myRenderer;
  }

  @NotNull
  protected ModificationTracker createModificationTracker() {
    return new SimpleModificationTracker();
  }
}
