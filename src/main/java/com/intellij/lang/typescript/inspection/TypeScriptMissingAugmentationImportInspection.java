/*
 * Flags qualified references in TypeScript code when ES6PsiUtil finds an external module for the
 * reference and TypeScriptAddAugmentationImportFix can derive a module name to import. Each such
 * reference gets an error or warning on its name part, together with a fix that adds the
 * augmentation import. The visitor filters by dialect and qualifier, processReferenceExpression
 * applies the module and name checks, and registerProblem builds the report.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.typescript.intentions.TypeScriptAddAugmentationImportFix;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class TypeScriptMissingAugmentationImportInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSReferenceExpression(@NotNull JSReferenceExpression node) {
        final DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(node);
        // Elements whose dialect cannot be determined are skipped, as are all non-TypeScript
        // dialects.
        if (optionHolder == null) return;

        if (!optionHolder.isTypeScript) return;

        final JSExpression qualifier = node.getQualifier();
        // Only qualified references such as a.b are examined; a bare name never has an
        // augmentation to import.
        if (qualifier == null) return;

        processReferenceExpression(holder, node);
      }
    };
    return visitor;
  }

  private static void processReferenceExpression(@NotNull ProblemsHolder holder, @NotNull JSReferenceExpression node) {
    final PsiElement module = ES6PsiUtil.findExternalModule(node);
    if (module == null) return;

    final String name = TypeScriptAddAugmentationImportFix.getImportedModuleName(node);
    // With no module name the fix would have nothing to import, so no problem is reported.
    if (name == null) return;

    registerProblem(name, holder, node);
  }

  private static void registerProblem(@NotNull String name, @NotNull ProblemsHolder holder, @NotNull JSReferenceExpression context) {
    final PsiElement element = context.getReferenceNameElement();
    assert element != null;
    // The highlight covers only the name after the dot, for example b in a.b, and not the whole
    // expression.
    holder.registerProblem(element,
                           JSBundle.message("typescript.missing.augmentation.import"),
                           ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                           new TypeScriptAddAugmentationImportFix(context, name));
  }
}
