/*
 * Draws each NodePackageRef in a Swing list as one row of three text components: name, details and
 * version. The constructor builds a single panel that every call reuses.
 * getListCellRendererComponent restyles that panel for the list's enabled and selection state,
 * writes the ref's presentable text, resolves the ref through the injected resolver with no
 * interpreter, and passes the result to formatDetailsAndVersionComponents. That helper is static
 * and package-visible, so it fills any pair of components the same way.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.interpreter.LeftRightJustifyingLayoutManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NodePackageRenderer implements ListCellRenderer<NodePackageRef> {

  private static final SimpleTextAttributes DETAILS_ATTRS = new SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, null);
  private static final SimpleTextAttributes GRAY_DETAILS_ATTRS =
    new SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, JBColor.GRAY);

  private final SimpleColoredComponent myNameComp = new SimpleColoredComponent();
  private final SimpleColoredComponent myDetailsComp = new SimpleColoredComponent();
  private final SimpleColoredComponent myVersionComp = new SimpleColoredComponent();
  private final JPanel myPanel = new JPanel(new GridBagLayout());

  private final NodePackageRefResolver myResolver;

  /**
   * Padding and borders are stripped from all three components, so spacing between columns comes
   * only from the leading spaces that formatDetailsAndVersionComponents appends.
   */
  NodePackageRenderer(@NotNull NodePackageRefResolver resolver) {
    myResolver = resolver;
    myNameComp.setOpaque(false);
    myNameComp.setIpad(JBUI.emptyInsets());
    myNameComp.setMyBorder(null);
    myDetailsComp.setOpaque(false);
    myDetailsComp.setIpad(JBUI.emptyInsets());
    myDetailsComp.setMyBorder(null);
    myVersionComp.setOpaque(false);
    myVersionComp.setIpad(JBUI.emptyInsets());
    myVersionComp.setMyBorder(null);
    myPanel.setBorder(JBUI.Borders.empty(0, 1));

    NodeJsInterpreterRenderer.adjustBorderHeight(myNameComp);
    JPanel nameContainer = wrapInLeftRightJustifyingContainer(myNameComp);
    // Only the details column has horizontal weight, so it absorbs spare width and pushes the
    // version to the right edge; all three columns use BASELINE anchors so their text lines up.
    myPanel.add(nameContainer, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE, GridBagConstraints.VERTICAL, JBUI.emptyInsets(), 0, 0));
    myPanel.add(myDetailsComp, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, JBUI.emptyInsets(), 0, 0));
    myPanel.add(myVersionComp, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE, GridBagConstraints.NONE, JBUI.emptyInsets(), 0, 0));
  }

  @NotNull
  private static JPanel wrapInLeftRightJustifyingContainer(@NotNull SimpleColoredComponent component) {
    JPanel container = new JPanel(new LeftRightJustifyingLayoutManager()) {
      @Override
      public int getBaseline(int width, int height) {
        return component.getBaseline(width, height);
      }
    };
    container.setBorder(JBUI.Borders.empty());
    container.setOpaque(false);
    container.add(component);
    return container;
  }

  @Override
  public Component getListCellRendererComponent(@NotNull JList<? extends NodePackageRef> list,
                                                @NotNull NodePackageRef ref,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus) {
    Font baseFont = list.getFont();
    myNameComp.setFont(baseFont);

    // UIUtil.setEnabled is applied recursively to the children, so it runs only when the state
    // actually differs.
    if (myPanel.isEnabled() != list.isEnabled()) {
      UIUtil.setEnabled(myPanel, list.isEnabled(), true);
    }
    myPanel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    Color foreground = isSelected ? list.getSelectionForeground() : list.getForeground();
    myNameComp.setForeground(foreground);
    myDetailsComp.setForeground(foreground);
    myVersionComp.setForeground(foreground);
    // Clearing is required because the components are shared across cells; without it, text from
    // earlier rows would accumulate.
    myNameComp.clear();
    myNameComp.append(ref.getPresentableText(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    // Resolution runs on every render, and a null result is shown as Not found.
    NodePackage pkg = myResolver.resolve(ref);
    formatDetailsAndVersionComponents(myDetailsComp, myVersionComp, ref, pkg, isSelected);
    return myPanel;
  }

  static void formatDetailsAndVersionComponents(@NotNull SimpleColoredComponent detailsComponent,
                                                @NotNull SimpleColoredComponent versionComponent,
                                                @NotNull NodePackageRef pkgRef,
                                                @Nullable NodePackage pkg,
                                                boolean isSelected) {
    detailsComponent.clear();
    versionComponent.clear();
    String detailsLeftSpacing = "  ";
    String versionLeftSpacing = "   ";

    if (pkg != null) {
      // A constant ref already displays the package path as its name, so the path is left out to
      // avoid showing it twice; for a name ref resolved to a package, the path follows in gray
      // unless the row is selected.
      String path = !pkgRef.isConstant() ? pkg.getPresentablePath() : "";
      if (!path.isEmpty()) {
        detailsComponent.append(detailsLeftSpacing);
        //noinspection ConstantConditions
        detailsComponent.append(path, isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES);
      }
      SemVer version = pkg.getVersion();
      // A package without a version leaves the version column empty; otherwise the raw version
      // appears in the smaller font.
      if (version != null) {
        versionComponent.append(versionLeftSpacing);
        versionComponent.append(version.getRawVersion(), isSelected ? DETAILS_ATTRS : GRAY_DETAILS_ATTRS);
      }
    }
    else {
      // An unresolved ref gets no version text, only the Not found marker after the same two-space
      // gap.
      detailsComponent.append(detailsLeftSpacing);
      //noinspection ConstantConditions
      detailsComponent.append("Not found ", isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES);
    }
  }
}
