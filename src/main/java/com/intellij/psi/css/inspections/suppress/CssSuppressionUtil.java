package com.intellij.psi.css.inspections.suppress;

import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssOneLineStatement;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssSuppressionUtil {
  private static final Pattern SUPPRESS_IN_LINE_COMMENT_PATTERN =
      Pattern.compile("/\\*\\s*noinspection\\s+([a-zA-Z_0-9.-]+(\\s*,\\s*[a-zA-Z_0-9.-]+)*)\\s*\\w*\\*/");

  public static boolean isSuppressedFor(@Nullable final PsiElement element, @NotNull final String toolId) {
    // A null element counts as suppressed, so callers never report on it.
    if (element == null) return true;
    // The checks walk the PSI tree, so they run inside a read action.
    return ReadAction.compute(() -> {
      if (getSuppressedInStatement(element, toolId) != null) {
        return true;
      }

      if (getSuppressedInRuleset(element, toolId) != null) {
        return true;
      }

      return getSuppressedInBlockAtRule(element, toolId) != null;
    });
  }

  @Nullable
  public static PsiElement getSuppressibleStatement(@Nullable final PsiElement context) {
    // The match is non-strict, so the context itself is returned when it is already a one-line
    // statement; the same holds for the ruleset and at-rule variants below.
    return PsiTreeUtil.getNonStrictParentOfType(context, CssOneLineStatement.class);
  }

  @Nullable
  public static PsiElement getSuppressibleRuleset(@Nullable final PsiElement context) {
    return PsiTreeUtil.getNonStrictParentOfType(context, CssRuleset.class);
  }

  @Nullable
  public static PsiElement getSuppressibleAtRule(@Nullable final PsiElement context) {
    return PsiTreeUtil.getNonStrictParentOfType(context, CssAtRule.class);
  }

  @Nullable
  private static PsiElement getSuppressedInStatement(@NotNull final PsiElement element, @NotNull String toolId) {
    // A non-null result is the element whose comment suppresses toolId at this scope.
    return SuppressionUtil.getStatementToolSuppressedIn(element, toolId, CssOneLineStatement.class, SUPPRESS_IN_LINE_COMMENT_PATTERN);
  }

  @Nullable
  private static PsiElement getSuppressedInRuleset(@NotNull final PsiElement element, @NotNull String toolId) {
    return SuppressionUtil.getStatementToolSuppressedIn(element, toolId, CssRuleset.class, SUPPRESS_IN_LINE_COMMENT_PATTERN);
  }

  @Nullable
  private static PsiElement getSuppressedInBlockAtRule(@NotNull final PsiElement element, @NotNull String toolId) {
    return SuppressionUtil.getStatementToolSuppressedIn(element, toolId, CssAtRule.class, SUPPRESS_IN_LINE_COMMENT_PATTERN);
  }

  @NotNull
  public static SuppressQuickFix[] getSuppressQuickFixes(@NotNull String toolId) {
    // Statement, ruleset and at-rule fixes carry the tool id, while the two "All" variants take
    // none.
    return new SuppressQuickFix[]{
      new CssSuppressForStatementCommentFix(toolId),
      new CssSuppressForRulesetCommentFix(toolId),
      new CssSuppressAllForRulesetCommentFix(),
      new CssSuppressForAtRuleCommentFix(toolId),
      new CssSuppressAllForAtRuleCommentFix()
    };
  }
}
