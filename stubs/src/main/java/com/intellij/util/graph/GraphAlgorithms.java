// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.graph;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

import java.util.*;

public class GraphAlgorithms {
  private static final GraphAlgorithms ourInstance = new GraphAlgorithms();

  @NotNull
  public static GraphAlgorithms getInstance() {
    return ourInstance;
  }

  /**
   * Up to {@code k} shortest paths from start to finish without repeated nodes, shortest first
   * (found breadth-first, so paths of equal length come in discovery order).
   */
  @NotNull
  public <Node> List<List<Node>> findKShortestPaths(@NotNull Graph<Node> graph, @NotNull Node start, @NotNull Node finish, int k,
                                                   @NotNull ProgressIndicator progressIndicator) {
    List<List<Node>> result = new ArrayList<>();
    Deque<List<Node>> queue = new ArrayDeque<>();
    queue.add(Collections.singletonList(start));
    while (!queue.isEmpty() && result.size() < k) {
      progressIndicator.checkCanceled();
      List<Node> path = queue.poll();
      Node last = path.get(path.size() - 1);
      if (last.equals(finish) && path.size() > 1 || start.equals(finish) && path.size() == 1) {
        result.add(path);
        if (path.size() > 1) continue;
      }
      for (Iterator<Node> it = graph.getOut(last); it.hasNext(); ) {
        Node next = it.next();
        if (path.contains(next) && !(next.equals(finish) && next.equals(start))) continue;
        List<Node> extended = new ArrayList<>(path);
        extended.add(next);
        queue.add(extended);
      }
    }
    return result;
  }

  /**
   * The paths that visit no node twice.
   */
  @NotNull
  public <Node> List<List<Node>> removePathsWithCycles(@NotNull List<? extends List<Node>> paths) {
    List<List<Node>> result = new ArrayList<>();
    for (List<Node> path : paths) {
      if (new HashSet<>(path).size() == path.size()) {
        result.add(path);
      }
    }
    return result;
  }
}
