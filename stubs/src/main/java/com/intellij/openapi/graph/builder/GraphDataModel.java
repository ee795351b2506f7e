// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.builder;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;

public interface GraphDataModel<N, E> {
  @NotNull
  Collection<N> getNodes();

  @NotNull
  Collection<E> getEdges();
}
