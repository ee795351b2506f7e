package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramEdge;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dependency between two nodes of the modules diagram. All imports between the same pair of
 * files are shown as one edge, which collects the imported names.
 */
public class JSStructuralUiEdge implements DiagramEdge<JSStructuralDiagramItem> {
  @NotNull private final JSStructuralUiNode mySource;
  @NotNull private final JSStructuralUiNode myTarget;
  /**
   * Each link is kept once, in the order it was first added.
   */
  @NotNull private final Set<String> myLinks = new LinkedHashSet<>();
  @Nullable private String myProviderName;
  @Nullable private Color myColor;

  public JSStructuralUiEdge(@NotNull JSStructuralUiNode source, @NotNull JSStructuralUiNode target) {
    mySource = source;
    myTarget = target;
  }

  @NotNull
  @Override
  public JSStructuralUiNode getSource() {
    return mySource;
  }

  @NotNull
  @Override
  public JSStructuralUiNode getTarget() {
    return myTarget;
  }

  /**
   * Records that the name imported as sourceName in the source is targetName in the target.
   */
  public void links(@NotNull String sourceName, @NotNull String targetName) {
    // For example, links("x", "x") adds x, and links("y", "default") adds "default as y".
    myLinks.add(sourceName.equals(targetName) ? sourceName : targetName + " as " + sourceName);
  }

  /**
   * The name of the connection kind that made this edge (a framework or tool), when not a plain
   * import.
   */
  public void setProviderName(@Nullable String providerName) {
    myProviderName = providerName;
  }

  @Nullable
  public String getProviderName() {
    return myProviderName;
  }

  public void setColor(@Nullable Color color) {
    myColor = color;
  }

  @Nullable
  public Color getColor() {
    return myColor;
  }

  @NotNull
  public String getTooltip() {
    StringBuilder builder = new StringBuilder("<html>");
    // Names are escaped because the tooltip is HTML; a name holding < would break the markup.
    builder.append(StringUtil.escapeXmlEntities(mySource.getIdentifyingElement().getName())).append(" &rarr; ")
      .append(StringUtil.escapeXmlEntities(myTarget.getIdentifyingElement().getName()));
    if (myProviderName != null) {
      builder.append(" (").append(StringUtil.escapeXmlEntities(myProviderName)).append(")");
    }
    for (String link : myLinks) {
      builder.append("<br>").append(StringUtil.escapeXmlEntities(link));
    }
    return builder.append("</html>").toString();
  }

  /**
   * Edges are equal when they join the same nodes, so all imports between two files merge.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JSStructuralUiEdge)) return false;
    JSStructuralUiEdge edge = (JSStructuralUiEdge)o;
    // Links, provider name and color are ignored. Direction counts: A to B and B to A are
    // different edges.
    return mySource.equals(edge.mySource) && myTarget.equals(edge.myTarget);
  }

  @Override
  public int hashCode() {
    // Matches equals, using only source and target, in order.
    return 31 * mySource.hashCode() + myTarget.hashCode();
  }
}
