package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference checks of TypeScript: a reference whose target is known for sure is an error when it
 * does not resolve, and a symbol found only in a module not imported here, or in a file outside
 * the configuration, gets the fixes that make it visible.
 */
public class TypeScriptReferenceChecker extends JSReferenceChecker {
  /**
   * These keys are compared with the problem key that resolving reports.
   */
  private static final String NEED_TO_BE_IMPORTED = "javascript.element.need.to.be.imported";
  private static final String EXPORT_ONLY_MEMBER = "javascript.export.only.member";
  private static final String NEED_TO_BE_INCLUDED_TO_CONFIG = "javascript.element.need.to.be.included.to.config";

  public TypeScriptReferenceChecker(@NotNull JSReferenceInspectionProblemReporter reporter) {
    super(reporter);
  }

  /**
   * Whether a reference resolved only with this problem can be fixed by importing the element: it
   * lives in another module that is not imported here.
   */
  public static boolean isAcceptableResolveKey(@NotNull JSReferenceExpression node, @Nullable String resolveProblemKey, @Nullable PsiElement element) {
    // A name that needs an import can always be fixed by adding one.
    if (NEED_TO_BE_IMPORTED.equals(resolveProblemKey)) return true;
    // An export-only member counts only when it lives in another file. Within the same file, an
    // import would change nothing.
    return EXPORT_ONLY_MEMBER.equals(resolveProblemKey) && element != null && element.getContainingFile() != node.getContainingFile();
  }

  @Nullable
  @Override
  public ProblemHighlightType getUnresolvedReferenceHighlightType(@NotNull JSReferenceExpression node) {
    // Starts from the common type and raises only the unknown-symbol case.
    final ProblemHighlightType type = super.getUnresolvedReferenceHighlightType(node);
    // What a strictly typed reference should find is known, so not finding it is an error.
    if (type == ProblemHighlightType.LIKE_UNKNOWN_SYMBOL && TypeScriptUtil.resolveIsStrict(node)) {
      return ProblemHighlightType.ERROR;
    }
    return type;
  }

  @Override
  protected void addFixesForDistinctResolveProblem(JSReferenceExpression node,
                                                   List<LocalQuickFix> fixes,
                                                   String resolveProblemKey,
                                                   PsiElement element) {
    // A file outside the configuration gets only the configuration fixes. The return skips the
    // import fix.
    if (NEED_TO_BE_INCLUDED_TO_CONFIG.equals(resolveProblemKey) && element != null) {
      fixes.addAll(JSFixFactory.getInstance().typeScriptConfigFixes(node, element));
      return;
    }
    final String name = node.getReferenceName();
    // The import statement is built from the name, so a reference without a name gets no import
    // fix.
    if (name != null && isAcceptableResolveKey(node, resolveProblemKey, element)) {
      fixes.addAll(JSFixFactory.getInstance().typeScriptAddImportStatementFix(name, node));
    }
  }
}
