package com.intellij.psi.css.impl.structure;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.css.CssBundle;

import icons.CssIcons;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides custom properties in the structure view; they are shown while the filter is on.
 */
public class CssCustomPropertiesFilter implements Filter {
  /**
   * Identifies the filter to the structure view; keep it stable.
   */
  @NonNls private static final String NAME = "SHOW_CSS_CUSTOM_PROPERTIES";

  @Override
  public boolean isVisible(TreeElement treeNode) {
    // Matches only custom property nodes. Because the filter is reverted, these are the nodes it
    // shows rather than hides.
    return !(treeNode instanceof CssCustomPropertyStructureViewElement);
  }

  @Override
  public boolean isReverted() {
    return true;
  }

  @NotNull
  @Override
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(CssBundle.message("structure.custom.properties.filter"), null, CssIcons.Property);
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }
}
