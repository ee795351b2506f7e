/*
 * Represents the type of one returned expression of a function, identified only by an index, while
 * the function itself is the source element of the type source. The index is appended after the
 * base serialized data and read back by the stream constructor in the same order.
 * findAssociatedExpression maps the index back to the expression by counting only the returns that
 * isCountableReturnedExpression accepts.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReturnedExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  /**
   * Zero-based position among the countable returned expressions of the source function, not among
   * all of its returns.
   */
  private final int myReturnedExpressionIndex;

  public JSReturnedExpressionType(int returnedExpressionIndex, @NotNull JSTypeSource source) {
    super(source);
    myReturnedExpressionIndex = returnedExpressionIndex;
  }

  /**
   * Must read exactly what serialize wrote after the base class data, so the int read here pairs
   * with the writeInt below.
   */
  public JSReturnedExpressionType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myReturnedExpressionIndex = JSTypeSerializer.readInt(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeInt(myReturnedExpressionIndex, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hash and equivalence both use the source element plus the index, so types for different
    // returns of the same function differ.
    return Objects.hash(getClass(), getSourceElement(), myReturnedExpressionIndex);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myReturnedExpressionIndex == ((JSReturnedExpressionType)type).myReturnedExpressionIndex;
  }

  @NotNull
  @Override
  protected JSReturnedExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReturnedExpressionType(myReturnedExpressionIndex, source);
  }

  @Nullable
  public JSExpression findAssociatedExpression() {
    final PsiElement sourceElement = getSourceElement();
    // A null source element also fails this check, is logged with a null class name, and yields
    // null.
    if (!(sourceElement instanceof JSFunction)) {
      final String className = sourceElement == null ? null : sourceElement.getClass().getSimpleName();
      Logger.getInstance(JSReturnedExpressionType.class).error("Expected function, was " + className);
      return null;
    }
    // Example: countable returns [a, c] from returns [a, b, c] where b is not countable, so index
    // 1 gives c and index 2 gives null.
    return JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunction)sourceElement)
                                 .stream()
                                 .filter(JSReturnedExpressionType::isCountableReturnedExpression)
                                 .skip(myReturnedExpressionIndex)
                                 .findFirst()
                                 .orElse(null);
  }

  /**
   * @param returnedExpression returned expression to consider
   * @return {@code true} if and only if given {@code returnedExpression} contributes to the returned type
   */
  public static boolean isCountableReturnedExpression(@NotNull JSExpression returnedExpression) {
    // After skipping a surrounding parenthesized expression, the expression counts only if it and
    // its return statement or function expression context are both stub-based.
    PsiElement context = returnedExpression.getContext();
    if (context instanceof JSParenthesizedExpression) {
      context = JSUtils.getParentSkipParentheses(context);
    }
    return JSStubBasedPsiTreeUtil.isStubBased(returnedExpression)
           && (context instanceof JSReturnStatement || context instanceof JSFunctionExpression)
           && JSStubBasedPsiTreeUtil.isStubBased(context);
  }
}
