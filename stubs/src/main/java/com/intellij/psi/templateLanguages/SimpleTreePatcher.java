// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.ASTNode;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts the outer-language pieces of a template file back into the tree of its data language.
 */
public class SimpleTreePatcher {
  /**
   * Inserts the piece before the anchor, at the end of the parent when there is no anchor, or
   * before the parent itself when the parent is the anchor.
   */
  public void insert(@NotNull CompositeElement parent, @Nullable TreeElement anchorBefore, @NotNull OuterLanguageElement toInsert) {
    ASTNode node = toInsert.getNode();
    if (anchorBefore == parent && parent.getTreeParent() != null) {
      parent.getTreeParent().addChild(node, parent);
    }
    else {
      parent.addChild(node, anchorBefore);
    }
  }
}
