// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of diagram: how its elements are found, named, colored and laid out.
 */
public abstract class DiagramProvider<T> {
  public abstract String getID();

  public abstract DiagramElementManager<T> getElementManager();

  public abstract DiagramVfsResolver<T> getVfsResolver();

  public abstract String getPresentableName();

  public abstract DiagramDataModel<T> createDataModel(@NotNull Project project,
                                                      @Nullable T element,
                                                      @Nullable VirtualFile file,
                                                      DiagramPresentationModel presentationModel);

  public DiagramVisibilityManager createVisibilityManager() {
    return null;
  }

  public DiagramNodeContentManager getNodeContentManager() {
    return null;
  }

  @Nullable
  public DiagramPresentationModel createPresentationModel(Project project, Graph2D graph) {
    return null;
  }

  public DiagramColorManager getColorManager() {
    return new DiagramColorManagerBase();
  }

  @NotNull
  public DiagramExtras<T> getExtras() {
    return new DiagramExtras<>();
  }
}
