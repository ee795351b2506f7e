/*
 * Renders one item row inside a diagram node, with the item's icon and name on the left and its
 * type text on the right. setUp clears and refills both parts each time, so one instance can serve
 * many items, and picks text colors from print mode, the selection state and any selected edge
 * anchored at the item. getAnchorColor finds such an edge, and doAppend copies the text fragments
 * while putting those colors in.
 */
package com.intellij.diagram.components;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.EdgeCursor;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.ui.CellRendererPanel;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiagramNodeItemComponent extends CellRendererPanel {
  private final SimpleColoredComponent myLeft = new SimpleColoredComponent();
  private final SimpleColoredComponent myRight = new SimpleColoredComponent();

  public DiagramNodeItemComponent() {
    setLayout(new BorderLayout());
    setBorder(JBUI.Borders.empty(1, 2));
    add(myLeft, BorderLayout.WEST);
    add(myRight, BorderLayout.EAST);
    // In print mode the row starts with a white background; setUp repeats this with a forced white
    // background and black foreground.
    if (GraphViewUtil.isPrintMode()) {
      setBackground(Color.WHITE);
    }
    myLeft.setOpaque(false);
    myLeft.setIconOpaque(false);
    myRight.setOpaque(false);
    myRight.setIconOpaque(false);
  }

  public void setUp(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element, boolean isSelected) {
    // Clearing first drops the fragments from the previous setUp, so text is not appended twice.
    myLeft.clear();
    myRight.clear();

    DiagramProvider provider = builder.getProvider();

    final DiagramElementManager<?> mgr = provider.getElementManager();
    DiagramColorManager colorManager = builder.getProvider().getColorManager();
    // The override is the scheme foreground in print mode, the selected-node foreground when
    // selected, and null otherwise, which keeps each fragment's own color unless an anchor color
    // applies.
    Color foregroundOverride = GraphViewUtil.isPrintMode() ? builder.getColorScheme().getDefaultForeground() :
                               isSelected ? colorManager.getNodeForeground(builder, node, element, true)
                   : null;
    Color anchorColor = getAnchorColor(builder, node, element);
    myLeft.setIcon(mgr.getItemIcon(element, builder.getPresentation()));
    SimpleColoredText prefix = mgr.getItemName(element, builder.getPresentation());
    if (prefix != null) {
      doAppend(myLeft, prefix, isSelected, foregroundOverride, anchorColor);
    }

    SimpleColoredText typeText = mgr.getItemType(element);
    if (typeText != null) {
      doAppend(myRight, typeText, isSelected, foregroundOverride, anchorColor);
    }

    if (GraphViewUtil.isPrintMode()) {
      setForeground(JBColor.BLACK);
      setForcedBackground(JBColor.WHITE);
    }
    else {
      Color bg = colorManager.getNodeBackground(builder, node, element, isSelected);
      Color fg = colorManager.getNodeForeground(builder, node, element, isSelected);
      // The contrast fallback runs only when both colors are known; the theme's default foreground
      // replaces fg only if it contrasts with bg.
      if (bg != null && fg != null && !ColorUtil.areContrasting(bg, fg)) {
        Color dfltForeground = EditorColorsManager.getInstance().getSchemeForCurrentUITheme().getDefaultForeground();
        if (ColorUtil.areContrasting(bg, dfltForeground)) {
          fg = dfltForeground;
        }
      }
      setBackground(bg);
      setForeground(fg);
      setSelected(isSelected);
    }
  }

  private static void doAppend(@NotNull SimpleColoredComponent target,
                               @NotNull SimpleColoredText text, boolean isSelected,
                               @Nullable Color fg, @Nullable Color anchorFg) {
    // With neither an override nor an anchor color, the fragments keep their own attributes
    // unchanged.
    if (anchorFg == null && fg == null) {
      text.appendToComponent(target);
    }
    else {
      final ArrayList<SimpleTextAttributes> attributes = text.getAttributes();
      final ArrayList<String> fragments = text.getTexts();
      // Fragment i takes attribute i. For a selected row the fragment background and foreground
      // become null; otherwise the anchor color wins over fg. Wave color and style are kept, and
      // an anchored item is also made bold.
      for (int i = 0; i < fragments.size(); i++) {
        SimpleTextAttributes attribute = attributes.get(i);
        target.append(fragments.get(i), new SimpleTextAttributes(isSelected ? null : attribute.getBgColor(),
                                                                 isSelected ? null : anchorFg != null ? anchorFg : fg,
                                                                 attribute.getWaveColor(),
                                                                 attribute.getStyle() | (anchorFg != null ? Font.BOLD : 0)));
      }
    }
  }

  /**
   * Scans incoming edges first, then outgoing ones, and returns on the first selected edge whose
   * target (incoming) or source (outgoing) anchor equals the element, giving that edge's anchor
   * color or JBColor.foreground() when it has none. Returns null when the node is not in the graph
   * or no selected edge is anchored at the element.
   */
  @Nullable
  private static Color getAnchorColor(DiagramBuilder builder, DiagramNode node, Object element) {
    Node yNode = builder.getNode(node);
    if (yNode == null) return null;

    EdgeCursor edges = yNode.inEdges();
    Edge edge;
    while ((edge = edges.edge()) != null) {
      if (builder.getGraph().isSelected(edge)) {
        DiagramEdge<?> edgeObject = builder.getEdgeObject(edge);
        Object anchor = edgeObject.getTargetAnchor();
        if (anchor != null && element.equals(anchor)) {
          Color color = edgeObject.getAnchorColor();
          return color == null ? JBColor.foreground() : color;
        }
      }
      // Moves the cursor on; the loop ends when edge() returns null.
      edges.next();
    }
    edges = yNode.outEdges();
    while ((edge = edges.edge()) != null) {
      if (builder.getGraph().isSelected(edge)) {
        DiagramEdge<?> edgeObject = builder.getEdgeObject(edge);
        Object anchor = edgeObject.getSourceAnchor();
        if (anchor != null && element.equals(anchor)) {
          Color color = edgeObject.getAnchorColor();
          return color == null ? JBColor.foreground() : color;
        }
      }
      edges.next();
    }
    return null;
  }
}
