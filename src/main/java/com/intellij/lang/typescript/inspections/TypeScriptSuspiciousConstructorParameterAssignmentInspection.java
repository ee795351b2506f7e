/*
 * Reports, as a weak warning, an assignment inside a TypeScript class constructor whose target is
 * a bare name equal to one of that constructor's field parameters, and offers a fix that inserts
 * "this". The outer visitor first filters constructors: overload declarations, constructors with
 * no containing class, and constructors of ambient classes with an attribute list are skipped. For
 * the rest, it collects the field-parameter names and walks the whole constructor subtree with a
 * recursive visitor. It reports an assignment only when its nearest enclosing function, looking
 * through arrow functions, is the constructor itself.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.JSInsertThisFix;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TypeScriptSuspiciousConstructorParameterAssignmentInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("typescript.suspicious.constructor.parameter.assignment");
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSFunctionDeclaration(final JSFunction node) {
        if (!node.isConstructor()) return;
        // An overload signature has no body, so there are no assignments in it to check.
        if (node instanceof TypeScriptFunction && ((TypeScriptFunction)node).isOverloadDeclaration()) return;

        final JSClass containingClass = JSUtils.getMemberContainingClass(node);
        if (containingClass == null) return;

        final JSAttributeList attributeList = containingClass.getAttributeList();
        // A class is skipped only when both conditions hold: it has an attribute list and it is an
        // ambient declaration.
        if (attributeList != null && TypeScriptPsiUtil.isAmbientDeclaration(containingClass)) return;

        checkSuspiciousFieldParamAssignments(node);
      }

      private void checkSuspiciousFieldParamAssignments(@NotNull final JSFunction constructor) {
        // Parameters whose name is null are dropped, and repeated names collapse into one entry of
        // the set.
        Set<String> fieldParamNames = Arrays.stream(constructor.getParameterVariables())
          .filter(parameter -> TypeScriptPsiUtil.isFieldParameter(parameter))
          .map(parameter -> parameter.getName())
          .filter(name -> name != null)
          .collect(Collectors.toSet());
        // With no field parameters no assignment can match, so the tree walk is skipped.
        if (fieldParamNames.size() == 0) return;

        // The recursive visitor also descends into nested functions, which is why the enclosing
        // function is checked before reporting.
        constructor.acceptChildren(new JSRecursiveWalkingElementVisitor() {
          @Override
          public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
            JSExpression lOperand = node.getLOperand();
            // A definition expression wraps the real target, so it is unwrapped to reach the
            // reference being assigned.
            if (lOperand instanceof JSDefinitionExpression) {
              lOperand = ((JSDefinitionExpression)lOperand).getExpression();
            }

            // Only unqualified names count: for constructor(private x: number) { x = 5; } the bare
            // x is reported, but this.x = 5 has the qualifier this and is not.
            if (lOperand instanceof JSReferenceExpression &&
                ((JSReferenceExpression)lOperand).getQualifier() == null) {
              final String name = ((JSReferenceExpression)lOperand).getReferenceName();
              if (!fieldParamNames.contains(name)) return;
              // only assignments belonging to the constructor itself (arrow functions included)
              final JSFunction function = JSPsiImplUtils.getParentFunctionThroughLambdas(node);
              // An assignment inside a nested non-arrow function resolves to that function rather
              // than the constructor, so it is ignored.
              if (function != constructor) return;
              // The problem is anchored on the left operand, and the quick fix turns x into this.x
              // there.
              holder.registerProblem(lOperand,
                                     JSBundle.message("typescript.suspicious.constructor.parameter.assignment"),
                                     new JSInsertThisFix(lOperand));
            }
          }
        });
      }
    };
    return visitor;
  }
}
