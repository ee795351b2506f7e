/*
 * Specialises JS type checking for TypeScript. Every problem from this checker reaches the given
 * reporter with no highlight type. Return statements are checked against the declared return type
 * after async and type-predicate returns are unwrapped. Variable assignments are compared with the
 * variable's type only when it is annotated or the expression isn't its initializer. A symbol
 * initializer of a `unique symbol` variable is exempt, and implicit types in expression types
 * become any before comparison.
 */
package com.intellij.lang.typescript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class TypeScriptTypeChecker extends JSTypeChecker {
  public <T> TypeScriptTypeChecker(final JSProblemReporter<T> problemReporter) {
    // The wrapper drops whatever highlight type callers give and passes null, leaving severity to
    // the wrapped reporter for every problem.
    super(new JSProblemReporter<T>() {
      @Override
      public @Nullable T registerProblem(final PsiElement place,
                                         final String errorMessage,
                                         final @Nullable ProblemHighlightType type,
                                         final LocalQuickFix... fixes) {
        return problemReporter.registerProblem(place, errorMessage, null, fixes);
      }
    });
  }

  @Override
  public void checkTypesInReturnStatement(@NotNull JSElement statement) {
    // Callers may pass a return statement or a bare expression; anything that isn't a return
    // statement is cast and so must already be an expression.
    JSExpression expression = statement instanceof JSReturnStatement ? ((JSReturnStatement)statement).getExpression() : (JSExpression)statement;

    if (expression == null) return;
    JSFunction fun = PsiTreeUtil.getParentOfType(statement, JSFunction.class);
    // A return outside any function is skipped, and so is one in a generator.
    if (fun == null || fun.isGenerator()) return;

    final PsiElement type = fun.getReturnTypeElement();
    // Only functions with an explicit return type element are checked, so unannotated functions
    // are never compared.
    if (type == null) return;

    JSType expectedType = fun.getReturnType();

    if (ES6PsiUtil.isAsyncContext(fun) && expectedType != null) {
      // In an async context the declared type is swapped for the validation type that the helper
      // derives from it; a null expected type is left as it is.
      expectedType = getAsyncFunctionReturnTypeForValidation(fun, expectedType);
    }

    if (expectedType instanceof TypeScriptTypePredicateTypeImpl) {
      // A type predicate such as `x is string` is compared as its boolean form.
      expectedType = ((TypeScriptTypePredicateTypeImpl)expectedType).asBoolean();
    }

    checkExpressionIsAssignableToTypeAndReportError(expression, expectedType, "javascript.returned.expression.type.mismatch", fun, true);
  }

  @Override
  public boolean checkExpressionIsAssignableToVariable(final JSVariable variable, final JSExpression expr, @PropertyKey(resourceBundle = "messages.JavaScriptBundle") final String errorMessageKey) {
    JSType eType = null;
    // Without an annotation, a variable checked against its own initializer keeps eType null,
    // because its type would come from that same initializer.
    if (variable.getTypeElement() != null || variable.getInitializer() != expr) {
      eType = variable.getJSType();
    }
    return  checkExpressionIsAssignableToTypeAndReportError(expr, eType, errorMessageKey, variable, true);
  }

  @Override
  protected boolean skipByExpressionType(@NotNull JSExpression expr, @Nullable JSType expressionJSType) {
    if (expressionJSType instanceof JSSymbolType) {
      PsiElement parent = expr.getParent();
      if (parent instanceof TypeScriptVariable && ((TypeScriptVariable)parent).getInitializer() == expr) {
        TypeScriptType typeElement = ((TypeScriptVariable)parent).getTypeElement();
        // For example `const s: unique symbol = Symbol()` is skipped; the annotation text must
        // equal `unique symbol` once whitespace is ignored.
        if (typeElement instanceof TypeScriptSingleType && StringUtil.equalsIgnoreWhitespaces(typeElement.getText(), "unique symbol")) {
          return true;
        }
      }
    }
    return super.skipByExpressionType(expr, expressionJSType);
  }

  @Override
  protected @Nullable JSType getExpressionType(JSExpression initializer) {
    JSType type = super.getExpressionType(initializer);
    // Implicit parts of the type become any before comparison; a null type stays null.
    return type == null ? null : JSTypeUtils.replaceImplicitTypesWithAny(type);
  }
}
