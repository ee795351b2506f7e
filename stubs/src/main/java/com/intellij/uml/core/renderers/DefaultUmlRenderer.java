// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.uml.core.renderers;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeCellRenderer;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.util.ModificationTracker;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;

/**
 * Draws the nodes of a UML diagram with the components its provider makes.
 */
public class DefaultUmlRenderer implements NodeCellRenderer {
  private final DiagramBuilder myBuilder;
  private final ModificationTracker myUpdateState;

  public DefaultUmlRenderer(@NotNull DiagramBuilder builder, @NotNull ModificationTracker updateState) {
    myBuilder = builder;
    myUpdateState = updateState;
  }

  @NotNull
  public DiagramBuilder getBuilder() {
    return myBuilder;
  }

  /**
   * Adjusts the panel that wraps a node's component before it is painted.
   */
  public void tuneNode(NodeRealizer realizer, JPanel wrapper) {
  }

  @Override
  public JComponent getNodeCellRendererComponent(Graph2DView view, NodeRealizer context, Object object, boolean isSelected) {
    // Empty panel here; the real renderer puts the node's component in it.
    JPanel wrapper = new JPanel();
    tuneNode(context, wrapper);
    return wrapper;
  }
}
