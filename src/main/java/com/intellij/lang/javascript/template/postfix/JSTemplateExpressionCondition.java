package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A condition an expression must meet for a user-defined postfix template to apply, by the type of
 * the expression.
 */
public abstract class JSTemplateExpressionCondition implements PostfixTemplateExpressionCondition<JSExpression> {
  /**
   * The condition written under the id, or null for an unknown id.
   */
  @Nullable
  static JSTemplateExpressionCondition forId(@Nullable String id) {
    // Each call builds a new instance; equals below makes two of one kind interchangeable.
    if (ArrayCondition.ID.equals(id)) return new ArrayCondition();
    if (NonVoidCondition.ID.equals(id)) return new NonVoidCondition();
    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Equal by class alone: the conditions have no fields, so two of one class behave the same.
    return o != null && o.getClass() == getClass();
  }

  @Override
  public int hashCode() {
    // Agrees with equals as long as each class returns one fixed id.
    return getId().hashCode();
  }

  /**
   * The expression is an array or array-like.
   */
  public static class ArrayCondition extends JSTemplateExpressionCondition {
    static final String ID = "array";

    @NotNull
    @Override
    public String getPresentableName() {
      return "array";
    }

    @NotNull
    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean value(JSExpression expression) {
      final JSType type = JSResolveUtil.getExpressionJSType(expression);
      // An expression of unknown type is not taken for an array.
      return type != null && JSTypeUtils.isArrayLikeType(type);
    }
  }

  /**
   * The expression has a value: its type is not void.
   */
  public static class NonVoidCondition extends JSTemplateExpressionCondition {
    static final String ID = "nonVoid";

    @NotNull
    @Override
    public String getPresentableName() {
      return "non-void";
    }

    @NotNull
    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean value(JSExpression expression) {
      // An unknown type is not void, so such an expression passes.
      return !(JSResolveUtil.getExpressionJSType(expression) instanceof JSVoidType);
    }
  }
}
