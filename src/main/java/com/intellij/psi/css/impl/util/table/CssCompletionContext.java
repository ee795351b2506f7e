package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The terms already written in a value, as a chain from the latest term back to the first. The
 * latest link may have no element: it stands for the position being completed.
 */
public final class CssCompletionContext {
  @Nullable private final PsiElement myElement;
  @Nullable private final CssCompletionContext myParent;
  private final boolean myCurrent;
  private final int myLength;

  private CssCompletionContext(@Nullable PsiElement element, @Nullable CssCompletionContext parent, boolean current) {
    myElement = element;
    myParent = parent;
    myCurrent = current;
    // Only links with an element count, so a link for the caret position without an element has
    // its parent's length, and a lone such link has length 0.
    myLength = (parent != null ? parent.myLength : 0) + (element != null ? 1 : 0);
  }

  @NotNull
  public static CssCompletionContext createContext(@Nullable PsiElement element, @Nullable CssCompletionContext parent) {
    return createContext(element, parent, false);
  }

  @NotNull
  public static CssCompletionContext createContext(@Nullable PsiElement element, @Nullable CssCompletionContext parent, boolean current) {
    return new CssCompletionContext(element, parent, current);
  }

  @Nullable
  public PsiElement getElement() {
    return myElement;
  }

  @Nullable
  public CssCompletionContext getParent() {
    return myParent;
  }

  /**
   * Whether this link is the term at the caret.
   */
  public boolean isCurrent() {
    return myCurrent;
  }

  /**
   * The number of terms in the chain.
   */
  public int getLength() {
    return myLength;
  }

  public boolean isEmpty() {
    return myLength == 0;
  }

  /**
   * Whether the latest term is of the given type; any term matches a null type, and a link without
   * a term matches every type.
   */
  public boolean matchesTermType(@Nullable CssTermType type) {
    // A link without an element is the position being completed, so any type may go there.
    if (type == null || myElement == null) return true;
    return myElement instanceof CssTerm && ((CssTerm)myElement).getTermType() == type;
  }
}
