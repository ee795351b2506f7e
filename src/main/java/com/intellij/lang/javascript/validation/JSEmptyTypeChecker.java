/*
 * A do-nothing type checker shared as a single instance. Each overridden assignability check
 * answers true and the return-statement check does nothing, while its reporter discards every
 * problem handed to it. It can stand wherever a JSTypeChecker is required but no type diagnostics
 * should appear.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class JSEmptyTypeChecker extends JSTypeChecker {
  /**
   * The constructor is private, so INSTANCE is the only object of this class.
   */
  private JSEmptyTypeChecker(@NotNull JSProblemReporter<?> reporter) {
    super(reporter);
  }

  public static JSEmptyTypeChecker getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean checkExpressionIsAssignableToTypeAndReportError(final JSExpression expr,
                                                                 @Nullable final JSType jsType,
                                                                 final PsiElement typeOwner,
                                                                 @NotNull String problemKey,
                                                                 final ProcessingContext processingContext,
                                                                 boolean widenLiteralTypes) {
    // true means assignable, so callers treat every expression and type, a null type included, as
    // compatible.
    return true;
  }

  @Override
  public boolean checkExpressionIsAssignableToTypeAndReportError(JSExpression expr,
                                                                 @Nullable final JSType jsType,
                                                                 @Nullable final PsiElement typeOwner,
                                                                 @NotNull final String problemKey,
                                                                 @Nullable final ProcessingContext context,
                                                                 @Nullable final JSType expressionJSType) {
    return true;
  }

  /**
   * Reporter that drops each problem and returns null, so problems registered through it produce
   * no annotation.
   */
  private final static JSEmptyTypeChecker INSTANCE = new JSEmptyTypeChecker(new JSProblemReporter<Void>() {
    @Override
    public Void registerProblem(final PsiElement place,
                                final String message,
                                final @Nullable ProblemHighlightType highlightType,
                                final LocalQuickFix... fixes) {
      return null;
    }
  });

  @Override
  public boolean checkExpressionIsAssignableToVariable(JSVariable p, JSExpression expr, @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String problemKey) {
    return true;
  }

  @Override
  public void checkTypesInReturnStatement(final @NotNull JSElement node) {}
}
