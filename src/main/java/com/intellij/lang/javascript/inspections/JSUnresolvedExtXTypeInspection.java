/*
 * Reports each ExtXTypeReference in a JavaScript literal expression that does not resolve, using
 * the platform's standard unresolved-reference message; other kinds of references in the literal
 * are not checked.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.frameworks.extjs.ExtXTypeReference;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;

public class JSUnresolvedExtXTypeInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(final JSLiteralExpression node) {
        for (PsiReference reference : node.getReferences()) {
          if (reference instanceof ExtXTypeReference) {
            // A null resolve means no target was found; the problem is highlighted on the
            // reference's own range within the literal rather than on the whole literal.
            if (reference.resolve() == null) {
              holder.registerProblemForReference(reference,
                                                 ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                 ProblemsHolder.unresolvedReferenceMessage(reference));
            }
          }
        }
      }
    };
  }
}
