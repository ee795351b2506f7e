/*
 * Inspects each indexed property access whose index is a numeric literal and whose target is a
 * plain reference. It resolves that reference and reports its name when isInvalidUsage holds: a
 * class, a TypeScript variable of a callable type without indexers, or a function that is not a
 * getter. The public isInvalidUsage holds the target rules, and the visitor only picks which
 * accesses reach it.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports numeric indexed access on classes, functions and variables whose type has no indexers.
 */
public class JSPotentiallyInvalidTargetOfIndexedPropertyAccess extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.potentially.invalid.target.of.indexed.property.access.inspection.name");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      public void visitJSIndexedPropertyAccessExpression(final JSIndexedPropertyAccessExpression node) {
        JSExpression indexExpression = node.getIndexExpression();
        // A comma index such as `a[i, 0]` yields its last operand, so only the right operand is
        // tested; `a[i, 0]` is then treated like `a[0]`.
        if (indexExpression instanceof JSBinaryExpression &&
            ((JSBinaryExpression)indexExpression).getOperationSign() == JSTokenTypes.COMMA) {
          indexExpression = ((JSBinaryExpression)indexExpression).getROperand();
        }
        final JSExpression qualifier = node.getQualifier();
        // String or computed indexes such as `a["x"]` or `a[i]` are never reported, nor are
        // targets like `f()[0]` that are not references.
        if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral() &&
            qualifier instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();
          if (resolve instanceof JSClass || isInvalidUsage(resolve)) {
            final PsiElement element = ((JSReferenceExpression)qualifier).getReferenceNameElement();

            holder.registerProblem(element != null? element:qualifier, JSBundle.message("javascript.potentially.invalid.target.of.indexed.property.access"));
          }
        }
      }
    };
  }

  public boolean isInvalidUsage(@Nullable PsiElement resolve) {
    // An unresolved target is not reported.
    if (resolve == null) return false;

    if (resolve instanceof JSClass) return true;
    else if (resolve instanceof TypeScriptVariable) {
      final JSType type = ((TypeScriptVariable)resolve).getJSType();
      // Array and tuple types legitimately take numeric indexes, and a variable with no known type
      // is given the benefit of the doubt.
      if (type == null || type instanceof JSArrayType || type instanceof JSTupleType) return false;
      final JSRecordType record = type.asRecordType();

      // callable types without indexers are not valid targets
      return !record.hasIndexers() && !record.getCallSignatures().isEmpty();

    } else if (resolve instanceof JSFunction) {
      // only getter properties may be indexed
      return !((JSFunction) resolve).isGetProperty();
    }
    // Any other resolved element, such as a plain JavaScript variable, is not reported.
    return false;
  }
}
