/*
 * Reports a reference to "arguments" that is outside any function, is not inside an XML attribute
 * value, and resolves to no declaration. No quick fix is offered.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;

public class JSReferencingArgumentsOutsideOfFunctionInspection extends JSInspection {

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        // Only references named exactly "arguments" are checked.
        if (!JSSymbolUtil.isAccurateReferenceExpressionName(node, "arguments")) return;
        // An enclosing function supplies an implicit arguments object. A reference that resolves
        // to something, such as a declared variable with that name, is not the implicit one.
        if (PsiTreeUtil.getParentOfType(node, JSFunction.class) == null &&
            PsiTreeUtil.getParentOfType(node, XmlAttributeValue.class) == null &&
            node.multiResolve(false).length == 0) {
          holder.registerProblem(
            node,
            JSBundle.message("javascript.validation.message.arguments.out.of.function"),
            new LocalQuickFix[0]
          );
        }
      }
    };
  }

  @Override
  @NotNull
  public String getDisplayName() {
    // The display name comes from the message bundle rather than being hard-coded.
    String displayName = JSBundle.message("js.referencing.arguments.outside.of.function.name");

    return displayName;
  }
}
