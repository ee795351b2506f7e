/*
 * Static helpers for diagram builders and their data models. The first few methods cast a
 * DiagramBuilder to GraphBuilder and delegate to graph utilities, and others read the selection
 * from the builder's graph. getPathsFromRoot turns a data view into an adjacency Graph through
 * dataModelToGraph, runs a k-shortest-paths search under a cancellable progress task, and maps
 * each consecutive node pair back to a data-model edge. The rest prune a data view down to the
 * selection and pick editor tab colors for files behind diagram elements.
 */
package com.intellij.diagram.util;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramDataView;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.Utils;
import com.intellij.diagram.extras.custom.CommonDiagramExtras;
import com.intellij.openapi.fileEditor.impl.EditorTabPresentationUtil;
import com.intellij.openapi.graph.GraphUtil;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.EdgeCursor;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.graph.Graph;
import com.intellij.util.graph.GraphAlgorithms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiagramUtils {

  private DiagramUtils() {
  }

  /**
   * The cast throws ClassCastException unless the builder is also a GraphBuilder at runtime; the
   * other wrapper methods here rely on the same cast.
   */
  public static boolean setBestPopupSizeForGraph(JBPopup pop, DiagramBuilder builder) {
    return GraphUtil.setBestPopupSizeForGraph(pop, (GraphBuilder) builder);
  }

  public static Point getBestPositionForNode(DiagramBuilder builder) {
    return Utils.getBestPositionForNode((GraphBuilder) builder);
  }

  public static Dimension calcGraphSize(DiagramBuilder builder) {
    return GraphUtil.calcGraphSize((GraphBuilder) builder);
  }

  public static <NODE_TYPE> List<NODE_TYPE> getSelectedNodes(GraphBuilder<NODE_TYPE, ?> builder) {
    return GraphUtil.getSelectedNodes(builder);
  }

  public static ArrayList<DiagramNode> getSelectedNodes(DiagramBuilder builder) {
    return (ArrayList<DiagramNode>)GraphUtil.getSelectedNodes((GraphBuilder) builder);
  }

  /**
   * A node counts as having no body when its realizer is shorter than 30: height 20 gives true, 30
   * gives false. A node with no realizer gives false.
   */
  public static boolean isNodeWithoutBody(DiagramBuilder builder, Node node) {
    NodeRealizer realizer = builder.getGraph().getRealizer(node);
    if (realizer == null) {
      return false;
    }

    return realizer.getHeight() < 30;
  }

  /**
   * Walks the graph's selected-edge cursor and maps each graph edge to its DiagramEdge, dropping
   * edges with no edge object.
   */
  public static List<DiagramEdge> getSelectedEdges(final DiagramBuilder builder) {
    List<DiagramEdge> selectedEdges = new ArrayList<DiagramEdge>();
    EdgeCursor ec = builder.getGraph().selectedEdges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      DiagramEdge edgeObject = builder.getEdgeObject(edge);
      if (edgeObject != null) {
        selectedEdges.add(edgeObject);
      }
      // Advancing the cursor is what ends the loop; without it ok() stays true on the same edge.
      ec.next();
    }
    return selectedEdges;
  }

  /**
   * The owning builder is read from the node's user data under GRAPH_BUILDER; if none is stored,
   * nothing happens.
   */
  public static void navigateTo(DiagramNode node) {
    DiagramBuilder builder = (DiagramBuilder)node.getUserData(Utils.GRAPH_BUILDER);
    if (builder != null)
      GraphViewUtil.navigateTo(node, (GraphBuilder) builder);
  }

  public static <T> boolean isSelectionMode(@NotNull final DiagramBuilder builder) {
    // Selection mode is read as a category flag on the builder's presentation.
    return builder.getPresentation().isCategoryEnabled(CommonDiagramExtras.SELECTION_MODE);
  }

  /**
   * Returns edges that lie on some cycle-free path from root to any of toNodes. For each target,
   * up to 100 shortest paths are searched and paths with cycles are dropped; a path [A, B, C] then
   * yields the edges A→B and B→C, if they exist in that direction.
   */
  @SuppressWarnings("unchecked")
  public static <T> Set<DiagramEdge<T>> getPathsFromRoot(@NotNull final DiagramNode<T> root,
                                                     @NotNull final Collection<DiagramNode> toNodes,
                                                     @NotNull final DiagramDataView<T> dataModel) {
    final Graph<DiagramNode<T>> graph = dataModelToGraph(dataModel);
    final GraphAlgorithms graphAlgorithms = GraphAlgorithms.getInstance();
    // Starts as an empty list so that, when the task throws, the loop below finds no paths and an
    // empty set is returned.
    List<List<DiagramNode<T>>> pathesToRoot = new LinkedList<>();
    try {
      // Runs as a cancellable task with a progress indicator, which is handed to the path search.
      pathesToRoot = ProgressManager.getInstance()
        .run(new Task.WithResult<List<List<DiagramNode<T>>>, Exception>(dataModel.getProject(), "Calculating Paths", true) {
          @Override
          protected List<List<DiagramNode<T>>> compute(@NotNull ProgressIndicator indicator) {
            final List<List<DiagramNode<T>>> paths = new LinkedList<>();
            for (DiagramNode to : toNodes) {
              // No path is searched from the root to itself.
              if (root.equals(to)) continue;
              final List<List<DiagramNode<T>>> shortestPaths = graphAlgorithms.findKShortestPaths(graph, root, to, 100, indicator);
              paths.addAll(graphAlgorithms.removePathsWithCycles(shortestPaths));
            }
            return paths;
          }
        });
    }
    catch (Exception e) {
      //swallow it - empty list would be returned in case of exception
    }


    final Set<DiagramNode<T>> pathNodes = new HashSet<>();
    final Set<DiagramEdge<T>> pathEdges = new HashSet<>();
    for (List<DiagramNode<T>> path : pathesToRoot) {
      for (int i = 0; i < path.size(); i++) {
        final DiagramNode<T> node = path.get(i);
        pathNodes.add(node);
        if (i != path.size() - 1) {
          final Collection<? extends DiagramEdge<T>> edges = dataModel.getEdges();
          // A pair with no edge from node to its successor gives null, which addIfNotNull skips.
          ContainerUtil.addIfNotNull(pathEdges, findEdge(node, path.get(i + 1), edges));
        }
      }
    }
    return pathEdges;
  }

  /**
   * Linear scan for the first edge whose source and target match, in that direction only; returns
   * null if none does.
   */
  private static <T> DiagramEdge<T> findEdge(DiagramNode<T> from, DiagramNode<T> to, @NotNull Collection<? extends DiagramEdge<T>> allEdges) {
    for (DiagramEdge<T> edge : allEdges) {
      if (from.equals(edge.getSource()) && to.equals(edge.getTarget())) {
        return edge;
      }
    }
    return null;
  }

  @NotNull
  public static <T> Set<DiagramNode<T>> collectNodes(@NotNull Set<DiagramEdge<T>> pathEdges) {
    Set<DiagramNode<T>> pathNodes = new HashSet<>();
    for (DiagramEdge<T> edge : pathEdges) {
      pathNodes.add(edge.getSource());
      pathNodes.add(edge.getTarget());
    }
    return pathNodes;
  }

  public static <T> void removeNonSelectedDependencies(@NotNull final DiagramDataModel<T> diagramDataModel) {
    // Uses the nodes currently selected in the model's builder.
    removeNonSelectedDependencies(diagramDataModel, getSelectedNodes(diagramDataModel.getBuilder()));
  }

  /**
   * Mutates the collections returned by getEdges and getNodes, so they must be live and
   * modifiable. An empty selection leaves the view as it is. With A selected and edges A→B and
   * C→D, C→D is removed because neither end is selected, B is kept as an endpoint of A→B, and C
   * and D are removed.
   */
  public static <T> void removeNonSelectedDependencies(@NotNull final DiagramDataView<T> diagramDataView, @NotNull final List<DiagramNode> selectedNodes) {
    if (selectedNodes.isEmpty()) return;

    final Set<DiagramEdge<T>> edgesToRemove = diagramDataView.getEdges()
      .stream()
      .filter(edge -> !selectedNodes.contains(edge.getSource()) && !selectedNodes.contains(edge.getTarget())).collect(Collectors.toSet());

    diagramDataView.getEdges().removeAll(edgesToRemove);

    // Kept nodes are the selected ones plus every endpoint of an edge that survived.
    final Set<DiagramNode> collectedNodes = new HashSet<>(selectedNodes);
    for (DiagramEdge<T> edge : diagramDataView.getEdges()) {
      collectedNodes.add(edge.getTarget());
      collectedNodes.add(edge.getSource());
    }

    // Iterates over an array copy so that removing from the node collection does not disturb the
    // iteration.
    for (DiagramNode node : diagramDataView.getNodes().toArray(new DiagramNode[0])) {
      if (!collectedNodes.contains(node)) {
        diagramDataView.getNodes().remove(node);
      }
    }
  }

  /**
   * Takes a snapshot: nodes and adjacency are copied into new collections, so the returned Graph
   * does not see later changes to the view. Edges fill both an outgoing and an incoming map so
   * that getIn and getOut are simple lookups.
   */
  public static <T> Graph<DiagramNode<T>> dataModelToGraph(@NotNull final DiagramDataView<T> diagramDataView) {
    final Set<DiagramNode<T>> allNodes = new HashSet<>();
    for (DiagramNode<T> node : diagramDataView.getNodes()) {
      allNodes.add(node);
    }

    final MultiMap<DiagramNode<T>, DiagramNode<T>> outs = new MultiMap<>();
    final MultiMap<DiagramNode<T>, DiagramNode<T>> ins = new MultiMap<>();
    for (DiagramEdge<T> edge : diagramDataView.getEdges()) {
      final DiagramNode<T> source = edge.getSource();
      final DiagramNode<T> target = edge.getTarget();
      outs.putValue(source, target);
      ins.putValue(target, source);
    }
    return new Graph<DiagramNode<T>>() {
      @Override
      @NotNull
      public Collection<DiagramNode<T>> getNodes() {
        return allNodes;
      }

      @NotNull
      @Override
      public Iterator<DiagramNode<T>> getIn(final DiagramNode<T> n) {
        // For a node with no incoming edges this yields an empty iterator.
        return ins.get(n).iterator();
      }

      @NotNull
      @Override
      public Iterator<DiagramNode<T>> getOut(final DiagramNode<T> n) {
        return outs.get(n).iterator();
      }
    };
  }

  @Nullable
  public static Color getFileTabBackground(@NotNull final DiagramBuilder builder, final Object element) {
    final VirtualFile file = element instanceof VirtualFile
                             ? (VirtualFile)element
                             : element instanceof PsiElement && ((PsiElement)element).isValid()
                               ? PsiUtilCore.getVirtualFile((PsiElement)element)
                               : null;
    return file == null ? null : EditorTabPresentationUtil.getEditorTabBackgroundColor(builder.getProject(), file, null);
  }

  @Nullable
  public static Color getFileTabForeground(@NotNull final Object element) {
    final VirtualFile file = element instanceof PsiElement && ((PsiElement)element).isValid()
                             ? PsiUtilCore.getVirtualFile((PsiElement)element)
                             : null;
    return file == null ? null : FileStatusManager.getInstance(((PsiElement)element).getProject()).getStatus(file).getColor();
  }
}
