// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

public interface DiagramDataView<T> {
  @NotNull
  Collection<? extends DiagramNode<T>> getNodes();

  @NotNull
  Collection<? extends DiagramEdge<T>> getEdges();

  @NotNull
  Project getProject();
}
