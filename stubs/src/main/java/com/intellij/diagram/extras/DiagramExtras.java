// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram.extras;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramNode;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.settings.GraphSettings;
import com.intellij.openapi.project.Project;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extra actions, data and node components a diagram provider adds to its diagrams.
 */
public class DiagramExtras<T> {
  public List<AnAction> getExtraActions() {
    return Collections.emptyList();
  }

  @Nullable
  public Object getData(@NotNull String dataId, List<DiagramNode<T>> list, DiagramBuilder builder) {
    return null;
  }

  @Nullable
  public JComponent createNodeComponent(DiagramNode<T> node, DiagramBuilder builder, Point basePoint, JPanel wrapper) {
    return null;
  }

  @Nullable
  public Layouter getCustomLayouter(GraphSettings settings, Project project) {
    return null;
  }
}
