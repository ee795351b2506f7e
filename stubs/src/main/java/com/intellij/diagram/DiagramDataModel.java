// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The nodes and edges a diagram shows.
 */
public abstract class DiagramDataModel<T> implements DiagramDataView<T>, Disposable {
  private final Project myProject;
  private final DiagramProvider<T> myProvider;
  private DiagramBuilder myBuilder;

  public DiagramDataModel(@NotNull Project project, @NotNull DiagramProvider<T> provider) {
    myProject = project;
    myProvider = provider;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public DiagramProvider<T> getProvider() {
    return myProvider;
  }

  public DiagramBuilder getBuilder() {
    return myBuilder;
  }

  public void setBuilder(DiagramBuilder builder) {
    myBuilder = builder;
  }

  @Override
  public void dispose() {
  }
}
