package com.intellij.diagram.components;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.CellRendererPanel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows of the items of a node (its members), one {@link DiagramNodeItemComponent} each, under its header. The
 * rows are shown from the saved position on, as the node showed them before it was rebuilt.
 */
public class DiagramNodeBodyComponent extends CellRendererPanel {
  public DiagramNodeBodyComponent(@NotNull DiagramNode node, @NotNull DiagramBuilder builder, @Nullable Point savedPosition) {
    setLayout(new BorderLayout());
    setBorder(JBUI.Borders.empty());
    setFocusable(false);

    CellRendererPanel items = new CellRendererPanel();
    // Rows are stacked from the top without gaps, each stretched to the full width.
    items.setLayout(new VerticalFlowLayout(0, 0, 0, true, false));
    items.setBorder(JBUI.Borders.empty());

    @SuppressWarnings("rawtypes")
    DiagramElementManager manager = builder.getProvider().getElementManager();
    @SuppressWarnings("unchecked")
    Object[] nodeItems = manager.getNodeItems(node.getIdentifyingElement());
    // A null item array from the manager gives no rows.
    if (nodeItems != null) {
      for (Object item : nodeItems) {
        DiagramNodeItemComponent row = new DiagramNodeItemComponent();
        row.setUp(builder, node, item, false);
        items.add(row);
      }
    }
    // A node without items leaves the body with no child at all.
    if (items.getComponentCount() == 0) {
      return;
    }

    // With no saved position, or a position at the origin, all rows are shown directly, without a
    // viewport.
    if (savedPosition == null || savedPosition.x == 0 && savedPosition.y == 0) {
      add(items, BorderLayout.CENTER);
      return;
    }
    // the rows above the saved position are scrolled out of the body
    Dimension size = items.getPreferredSize();
    JViewport viewport = new JViewport();
    viewport.setOpaque(false);
    viewport.setView(items);
    viewport.setViewSize(size);
    // Each axis is clamped to 0..size. For example, y 500 with rows 300 high shows from 300,
    // leaving no rows visible.
    viewport.setViewPosition(new Point(Math.max(0, Math.min(savedPosition.x, size.width)),
                                       Math.max(0, Math.min(savedPosition.y, size.height))));
    // The preferred height is only what lies below the position: rows 300 high and y 120 give 180.
    // The width stays that of all the rows.
    viewport.setPreferredSize(new Dimension(size.width, Math.max(0, size.height - viewport.getViewPosition().y)));
    add(viewport, BorderLayout.CENTER);
  }
}
