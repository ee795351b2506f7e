/*
 * Adjusts where outer-language template fragments are anchored in a JavaScript tree, then
 * delegates the actual insertion to the standard patcher.
 */
package com.intellij.lang.javascript;

import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.templateLanguages.SimpleTreePatcher;

import org.jetbrains.annotations.NotNull;

public class JavaScriptTreePatcher extends SimpleTreePatcher {

  @Override
  public void insert(@NotNull CompositeElement parent, TreeElement anchorBefore, @NotNull OuterLanguageElement toInsert) {
    if (anchorBefore != null) {
      TreeElement node = parent.getFirstChildNode();
      // Only relevant when the parent starts with an attribute list node of zero length.
      if (node != null && node.getElementType() == JSStubElementTypes.ATTRIBUTE_LIST &&
          node.getTextLength() == 0) {
        // Walks back from the anchor over zero-length siblings, stopping at the first node with
        // text or at the leading attribute list.
        TreeElement prev = anchorBefore.getTreePrev();
        while (prev != null) {
          if (prev.getTextLength() != 0 || prev == node) break;
          prev = prev.getTreePrev();
        }
        // Only empty nodes separate the anchor from the empty attribute list, so the parent itself
        // is passed as the anchor instead.
        if (prev == node) {
          anchorBefore = parent;
        }
      }
    }
    super.insert(parent, anchorBefore, toInsert);
  }
}
