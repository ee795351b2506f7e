/*
 * Finds the optional label of a break or continue statement and exposes it as one reference, whose
 * range is relative to the statement. The label token is the first identifier name after the
 * statement's first child. The nested reference resolves by walking up the parents, stopping at
 * the enclosing function or file. The same walk gives the labels offered as completion variants,
 * and renaming replaces the label token inside the statement.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A break or continue statement, which may name the label of the statement it applies to; the
 * label is a reference to that labeled statement.
 */
public abstract class JSStatementWithLabelReferenceImpl extends JSStatementImpl {
  protected JSStatementWithLabelReferenceImpl(final IElementType elementType) {
    super(elementType);
  }

  @Nullable
  public String getLabel() {
    // Null when the statement has no label, as in a bare break.
    final ASTNode label = getLabelNode();
    return label != null ? label.getText() : null;
  }

  /**
   * The label after the keyword; break and continue are identifier names themselves.
   */
  @Nullable
  private ASTNode getLabelNode() {
    final ASTNode keyword = getNode().getFirstChildNode();
    // The search starts at the node after the first child, the keyword. A statement with no
    // children has no keyword and so no label.
    return keyword != null ? getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES, keyword.getTreeNext()) : null;
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final ASTNode label = getLabelNode();
    if (label == null) return PsiReference.EMPTY_ARRAY;
    // The label's offset is made relative to the statement: a statement starting at 100 with a
    // five-character label at 106 gives the range 6 to 11.
    return new PsiReference[]{new LabelReference(this, TextRange.from(label.getStartOffset() - getNode().getStartOffset(), label.getTextLength()))};
  }

  /**
   * Resolves the label to the nearest enclosing statement with that label.
   */
  private static class LabelReference extends PsiReferenceBase<JSStatementWithLabelReferenceImpl> {
    LabelReference(@NotNull final JSStatementWithLabelReferenceImpl element, @NotNull final TextRange range) {
      super(element, range);
    }

    @Override
    @Nullable
    public PsiElement resolve() {
      final String label = getValue();
      // The walk stops at a function or file because a label cannot reach across them. The
      // innermost match wins, so an inner label with the same name hides an outer one.
      for (PsiElement parent = getElement().getParent(); parent != null && !(parent instanceof JSFunction) && !(parent instanceof PsiFile);
           parent = parent.getParent()) {
        if (parent instanceof JSLabeledStatement && label.equals(((JSLabeledStatement)parent).getLabel())) return parent;
      }
      return null;
    }

    @Override
    public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
      final JSStatementWithLabelReferenceImpl element = getElement();
      final ASTNode label = element.getLabelNode();
      if (label != null) {
        // The new token is built with the statement as context. When the label is gone, nothing is
        // replaced and the statement is returned as it is.
        element.getNode().replaceChild(label, JSChangeUtil.createNameIdentifierWithContext(newElementName, element));
      }
      return element;
    }

    @Override
    @NotNull
    public Object[] getVariants() {
      final List<String> labels = new ArrayList<>();
      for (PsiElement parent = getElement().getParent(); parent != null && !(parent instanceof JSFunction) && !(parent instanceof PsiFile);
           parent = parent.getParent()) {
        // Labels are gathered innermost first, and a name used by several labeled statements
        // appears once for each of them.
        if (parent instanceof JSLabeledStatement && ((JSLabeledStatement)parent).getLabel() != null) {
          labels.add(((JSLabeledStatement)parent).getLabel());
        }
      }
      return labels.toArray();
    }
  }
}
