/*
 * Builds the title strip of a diagram node: one transparent SimpleColoredComponent showing the
 * node's icon and the element title from the provider's element manager, centered in a border
 * layout.
 */
package com.intellij.diagram.components;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.ui.CellRendererPanel;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import org.jetbrains.annotations.NotNull;

public class DiagramNodeHeaderComponent extends CellRendererPanel {
  public DiagramNodeHeaderComponent(@NotNull DiagramBuilder builder, @NotNull DiagramNode node) {
    final Object element = node.getIdentifyingElement();
    SimpleColoredComponent nameComp = new SimpleColoredComponent();
    nameComp.setIcon(node.getIcon());
    final DiagramElementManager manager = builder.getProvider().getElementManager();
    final String presentableName = manager.getElementTitle(element);
    // Only an AbstractDiagramElementManager supplies a font style for the title; any other manager
    // gets Font.PLAIN.
    int attrs = manager instanceof AbstractDiagramElementManager ? ((AbstractDiagramElementManager<?>)manager).getTitleAttributes(element) : Font.PLAIN;
    // A null title leaves the strip showing just the icon.
    if (presentableName != null) {
      nameComp.append(presentableName, new SimpleTextAttributes(attrs, null));
    }

    nameComp.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The label and its icon are non-opaque so the background set on this panel shows through.
    nameComp.setOpaque(false);
    nameComp.setIconOpaque(false);
    nameComp.setBorder(JBUI.Borders.empty(3));

    setLayout(new BorderLayout());
    add(nameComp, BorderLayout.CENTER);
    setFocusable(false);
  }
}
