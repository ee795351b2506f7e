/*
 * Quick fix that deletes the initializer of the variable that is the parent of the element the
 * problem was reported on. In TypeScript, when the variable has no explicit type, it first
 * annotates the variable with the initializer's inferred type, so removing the value does not drop
 * the type the variable had.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSRemoveInitializerQuickFix implements LocalQuickFix {
  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.remove.redundant.initializer.fix");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSVariable variable = ObjectUtils.tryCast(descriptor.getStartElement().getParent(), JSVariable.class);
    if (variable == null) return;
    final JSExpression initializer = variable.getInitializer();
    // The dialect is taken from the initializer; a null holder skips the type step entirely.
    final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(initializer);
    if (dialectOptionHolder != null) {
      if (dialectOptionHolder.isTypeScript) {
        final JSType type = JSResolveUtil.getExpressionJSType(initializer);
        if (type != null && variable.getTypeElement() == null) {
          JSRefactoringUtil.setType(variable, BaseCreateFix.getTypeText(type, initializer));
        }
      }
    }
    // Runs in every dialect, after any type annotation was set.
    JSRefactoringUtil.removeInitializer(variable);
  }
}
