package com.intellij.psi.css.actions.colors;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.actions.CssBaseElementAtCaretIntentionAction;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An intention on the color value at the caret.
 */
public abstract class CssColorIntentionBase extends CssBaseElementAtCaretIntentionAction {
  /**
   * The color term the element is in, or the term right before the caret when the caret is just
   * after it; null when there is no color there.
   */
  @Nullable
  protected static PsiElement getPossibleColorTerm(@NotNull PsiElement element) {
    CssTerm term = PsiTreeUtil.getNonStrictParentOfType(element, CssTerm.class);
    // With the caret just after "red" the element is whatever follows, so the leaf before it is
    // tried.
    if (term == null) {
      PsiElement previous = PsiTreeUtil.prevVisibleLeaf(element);
      term = previous != null ? PsiTreeUtil.getNonStrictParentOfType(previous, CssTerm.class) : null;
    }
    // a term inside color() arguments stands for the whole color() term
    CssTerm outer = term != null ? PsiTreeUtil.getParentOfType(term, CssTerm.class) : null;
    // Climbs only through enclosing color terms, so a color inside a non-color function stays the
    // answer.
    while (outer != null && outer.getTermType() == CssTermTypes.COLOR) {
      term = outer;
      outer = PsiTreeUtil.getParentOfType(term, CssTerm.class);
    }
    // Null when neither the element nor the leaf before it lies in a color term.
    return term != null && term.getTermType() == CssTermTypes.COLOR ? term : null;
  }
}
