/*
 * Chooses alignment for parts of object and destructuring properties, and for the opening bracket
 * of object and array literals. The mode from getAlignObjectProperties controls this: 0 disables
 * everything, 1 aligns each property's value and 2 aligns the colons. One alignment is shared by
 * successive properties. It is recreated when a blank line separates a property from the previous
 * one. Subclasses supply the mode and the bracket alignment.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public abstract class JSAbstractPropertyAlignmentFactory implements ASTNodeBasedAlignmentFactory {

  private Alignment myCurrPropertyAlignment;

  protected abstract Alignment getParentLiteralAlignment();

  protected abstract int getAlignObjectProperties();


  @Override
  public Alignment getAlignment(@NotNull final ASTNode child) {
    // Mode 0 also turns off the bracket alignment further down.
    if (getAlignObjectProperties() == 0) return null;
    IElementType childType = child.getElementType();
    ASTNode parent = child.getTreeParent();


    if (parent != null) {
      if (parent.getElementType() instanceof JSPropertyElementType || parent.getElementType() == ES6StubElementTypes.PROPERTY || parent.getElementType() == JSStubElementTypes.DESTRUCTURING_PROPERTY) {
        if (shouldRestartAlignment(parent, child)) {
          createPropertyAlignment();
        }

        // mode 2 aligns on the colon
        if (getAlignObjectProperties() == 2 && childType == JSTokenTypes.COLON) {
          return myCurrPropertyAlignment;
        }

        // mode 1 aligns on the property value
        if (getAlignObjectProperties() == 1 &&
            child == parent.getLastChildNode() && child != parent.getFirstChildNode()) {
          return myCurrPropertyAlignment;
        }
      }

      // The parent is already known to be non-null here, so this is just its type.
      IElementType parentType = parent != null ? parent.getElementType() : null;

      if (parentType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION && childType == JSTokenTypes.LBRACE
          ||
          parentType == JSElementTypes.ARRAY_LITERAL_EXPRESSION && childType == JSTokenTypes.LBRACKET) {
        return getParentLiteralAlignment();
      }
    }

    return null;
  }

  protected void createPropertyAlignment() {
    myCurrPropertyAlignment = Alignment.createAlignment(true);
  }

  private static boolean shouldRestartAlignment(@NotNull final ASTNode property, @NotNull final ASTNode child) {
    // Only the property's first child can trigger a restart, so the backward scan runs once per
    // property and not for every child.
    if (property.getTextRange().getStartOffset() != child.getTextRange().getStartOffset()) {
      // nothing is alignable before
      return false;
    }
    // Reaching an earlier property first means the same group continues. Whitespace with two or
    // more line breaks before that means a new group. For "a: 1,\n\nb: 2", the scan from b finds
    // "\n\n" (two breaks) and restarts.
    for (ASTNode prevSibling = property.getTreePrev(); prevSibling != null; prevSibling = prevSibling.getTreePrev()) {
      if (prevSibling.getElementType() instanceof JSPropertyElementType) {
        return false;
      }

      if (prevSibling.getPsi() instanceof PsiWhiteSpace) {
        int lineBreaks = StringUtil.getLineBreakCount(prevSibling.getText());
        if (lineBreaks > 1) {
          return true;
        }
      }
    }
    return false;
  }
}
