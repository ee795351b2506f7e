/*
 * Reports comparisons whose operand types are incompatible, only in JavaScript dialects other than
 * TypeScript and Flow. Each binary expression that passes isAcceptable is handed to
 * ValidateTypesUtil together with the type checker that the element's analysis handlers build for
 * this holder, and problems are reported through that holder.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class JSIncompatibleTypesComparisonInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(JSBinaryExpression node) {
        if (isAcceptable(node)) {
          ValidateTypesUtil.checkTypesInComparison(node, JSAnalysisHandlersFactory.forElement(node).getTypeChecker(holder));
        }
      }
    };
  }

  public static boolean isAcceptable(JSBinaryExpression node) {
    // Returns false when no dialect is detected and for TypeScript and Flow code; being public and
    // static, the same dialect test can be applied outside this visitor.
    DialectOptionHolder holder = DialectDetector.dialectOfElement(node);
    return holder != null && !holder.isTypeScript && !holder.isFlow;
  }
}
