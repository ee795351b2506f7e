/*
 * Inspection that reports the name `await` used as an ordinary reference inside a function when
 * the reference resolves to nothing, and offers `ES6MakeFunctionAsyncFix` for the nearest
 * enclosing function. Files whose dialect lacks async/await are skipped.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PossiblyAsyncFunctionInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // The dialect is checked first, so no name matching or resolving happens where async/await
        // is unsupported.
        if (!DialectDetector.hasFeature(node, JSLanguageFeature.ASYNC_AWAIT)) return;

        if (JSSymbolUtil.isAccurateReferenceExpressionName(node, "await")) {
          // Top-level references have no enclosing function and are not reported; a declared
          // variable named `await` resolves and is not reported either.
          final JSFunction parentFunction = PsiTreeUtil.getContextOfType(node, JSFunction.class);
          if (parentFunction != null && node.resolve() == null) {
            registerProblem(node, parentFunction, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
          }
        }

        // Continues the default visit so nested references, such as in `await.x`, are still
        // checked.
        super.visitJSReferenceExpression(node);
      }

      private void registerProblem(@NotNull PsiElement node, @Nullable JSFunction parentFunction, ProblemHighlightType severity) {
        final LocalQuickFix[] fixes =
          parentFunction != null ? new LocalQuickFix[]{new ES6MakeFunctionAsyncFix(parentFunction)} : LocalQuickFix.EMPTY_ARRAY;
        holder.registerProblem(node, JSBundle.message("js.possibly.async.function.error.description"), severity, fixes);
      }
    };
  }
}
