package com.intellij.psi.css.impl.stubs.base;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stylesheet element that may stand on its stub instead of a tree node. Additions to it go through
 * addInternal, which subclasses may adjust.
 */
public class CssStubElement<T extends StubElement> extends StubBasedPsiElementBase<T> implements CssElement {
  public CssStubElement(@NotNull T stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssStubElement(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * Adds copies of the nodes first..last next to the anchor: before it when before is TRUE (or
   * null), after it when FALSE. Without an anchor the nodes go to the end, or to the start when
   * before is FALSE.
   */
  public ASTNode addInternal(ASTNode first, ASTNode last, @Nullable ASTNode anchor, @Nullable Boolean before) {
    ASTNode node = getNode();
    ASTNode anchorBefore;
    if (anchor == null) {
      // No anchor and before FALSE means inserting ahead of the first child, so at the start.
      // Otherwise a null anchor appends. With no children, both cases append.
      anchorBefore = Boolean.FALSE.equals(before) ? node.getFirstChildNode() : null;
    }
    else {
      // "After the anchor" means before its next sibling. When the anchor is last, that sibling is
      // null and the copies are appended.
      anchorBefore = Boolean.FALSE.equals(before) ? anchor.getTreeNext() : anchor;
    }
    ASTNode result = null;
    // Taken once before copying. The loop also ends at null if last is never reached from first.
    ASTNode stop = last.getTreeNext();
    for (ASTNode child = first; child != null && child != stop; child = child.getTreeNext()) {
      ASTNode copy = child.copyElement();
      // All copies go in before the same node, so they keep their order. For example, copying A
      // and B before X gives A, B, X.
      node.addChild(copy, anchorBefore);
      if (result == null) result = copy;
    }
    // The first copy, or null when nothing was copied.
    return result;
  }

  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    // A null before with no anchor appends the element at the end.
    ASTNode added = addInternal(element.getNode(), element.getNode(), null, null);
    return added != null ? added.getPsi() : null;
  }

  @Override
  public PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode added = addInternal(element.getNode(), element.getNode(), anchor != null ? anchor.getNode() : null, Boolean.TRUE);
    return added != null ? added.getPsi() : null;
  }

  @Override
  public PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    // With a null anchor, FALSE places the element at the start, not the end.
    ASTNode added = addInternal(element.getNode(), element.getNode(), anchor != null ? anchor.getNode() : null, Boolean.FALSE);
    return added != null ? added.getPsi() : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssElement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getElementType() + ")";
  }
}
