// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.graph;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Iterator;

public interface Graph<Node> {
  @NotNull
  Collection<Node> getNodes();

  @NotNull
  Iterator<Node> getIn(Node n);

  @NotNull
  Iterator<Node> getOut(Node n);
}
