/*
 * Suppresses every inspection for the enclosing ruleset. It passes the ALL id to the
 * comment-writing base class and chooses the ruleset as the element that receives the comment.
 */
package com.intellij.psi.css.inspections.suppress;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppress all inspections for ruleset.
 */
public class CssSuppressAllForRulesetCommentFix extends CssSuppressByCommentFixBase {
  public CssSuppressAllForRulesetCommentFix() {
    super(ALL_TOOLS);
  }

  @Nullable
  @Override
  protected PsiElement getContainer(@Nullable PsiElement context) {
    // A null result, when there is no suppressible ruleset, makes the base hide the fix and skip
    // applying it.
    return CssSuppressionUtil.getSuppressibleRuleset(context);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Suppress all inspections for ruleset";
  }
}
