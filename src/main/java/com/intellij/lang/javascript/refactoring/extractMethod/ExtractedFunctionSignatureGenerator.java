/*
 * Produces the signature text for an extracted function and finds the qualifier of the member that
 * a function expression is assigned to. The builder is chosen by the context's ActionScript flag.
 * findClassRefForScope walks up from the anchor to the nearest enclosing function expression. It
 * then checks that the expression is the right side of an assignment to a qualified reference and
 * returns that qualifier.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtractedFunctionSignatureGenerator {
  public String fun(JSExtractFunctionSettings settings, JSSignatureContext context) {
    return getSignatureInfoBuilder(context.isActionScript()).getSignature(settings, context);
  }

  /**
   * A new builder is created on each call; true gives the ECMA4 builder, false the plain
   * JavaScript one.
   */
  protected JSExtractedFunctionSignatureInfoBuilder getSignatureInfoBuilder(final boolean as) {
    return as ? new ECMA4ExtractedFunctionSignatureInfoBuilder() : new JSExtractedFunctionSignatureInfoBuilder();
  }

  public static PsiElement findClassRef(PsiElement anchor) {
    // No parent constraint, so the assignment may sit in any statement.
    return findClassRefForScope(anchor, null);
  }

  /**
   * Takes the nearest enclosing function expression FE assigned to a definition expr in a form <expr1>.expr2 = FE;
   * if parent is given, the statement containing the assignment must be its direct child.
   * @param anchor anchor
   * @return assignment expr qualifier part
   */
  @Nullable
  public static PsiElement findClassRefForScope(@NotNull PsiElement anchor, @Nullable PsiElement parent) {
    // Example: for Foo.prototype.bar = function(){...} with the anchor inside the body,
    // Foo.prototype is returned.
    JSFunctionExpression expr = PsiTreeUtil.getParentOfType(anchor, JSFunctionExpression.class);

    if (expr != null) {
      // Only a function expression whose direct parent is the assignment qualifies; one nested
      // deeper in another expression yields null.
      final PsiElement assignmentExpr = expr.getParent();
      if (assignmentExpr instanceof JSAssignmentExpression) {
        JSExpression lOperand = ((JSAssignmentExpression)assignmentExpr).getLOperand();
        if (lOperand instanceof JSDefinitionExpression) {
          final JSExpression methodWeCurrentlyIn = ((JSDefinitionExpression)lOperand).getExpression();

          if (methodWeCurrentlyIn instanceof JSReferenceExpression) {
            final JSExpression qualifier = ((JSReferenceExpression)methodWeCurrentlyIn).getQualifier();
            // An unqualified target such as foo = function(){} has no qualifier and gives null.
            if (qualifier != null) {
              PsiElement parentOfType = PsiTreeUtil.getParentOfType(assignmentExpr, JSStatement.class);
              // The nearest statement enclosing the assignment is compared with parent's direct
              // children; deeper nesting returns null.
              if (parentOfType != null && (parent == null || parent.equals(parentOfType.getParent()))) {
                return qualifier;
              }
            }
          }
        }
      }
    }
    return null;
  }
}
