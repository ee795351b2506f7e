/*
 * Runs TypeScript type checks as weak warnings, but only on references whose resolution is not
 * strict. The file's checker provider is used only to decide whether a batch run should return an
 * empty visitor. The type visitor itself is built with the default provider. Its isAcceptable
 * override narrows checking to elements in the TypeScript dialect that are, or call, such a
 * reference.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.validation.TypeScriptTypeInspectionVisitor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TypeScriptValidateJSTypesInspection extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("typescript.validate.types.any.inspection.name");
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    final TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());
    // In a batch run where the provider skips errors, the empty visitor reports nothing;
    // on-the-fly runs always continue.
    if (!holder.isOnTheFly() && provider.skipErrors()) {
      return new JSElementVisitor();
    }

    // The default checker provider is passed here, not the one looked up for the file.
    TypeScriptTypeInspectionVisitor visitor = new TypeScriptTypeInspectionVisitor(holder, TypeScriptAnnotatorCheckerProvider.DEFAULT) {
      @Override
      protected boolean isAcceptable(@NotNull final PsiElement context) {
        // Elements outside the TypeScript dialect are rejected before any resolve work.
        if (!dialectOfElement(context).isTypeScript) {
          return false;
        }
        PsiElement realContext = context;
        // For a call such as foo.bar(), the callee foo.bar is tested rather than the call itself.
        if (realContext instanceof JSCallExpression){
          realContext = ((JSCallExpression)realContext).getMethodExpression();
        }

        // only references that do not resolve strictly are checked
        return realContext instanceof JSReferenceExpression && !TypeScriptUtil.resolveIsStrict((JSReferenceExpression)realContext);
      }
    };
    return visitor;
  }
}
