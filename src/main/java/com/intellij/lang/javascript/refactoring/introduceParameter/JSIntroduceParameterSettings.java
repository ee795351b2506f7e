package com.intellij.lang.javascript.refactoring.introduceParameter;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduce Parameter settings: the value callers pass, whether the parameter is optional (with
 * the value as its default) and whether a JSDoc tag is written for it.
 */
public interface JSIntroduceParameterSettings extends BaseIntroduceSettings {
  boolean addOptionalParameter();

  boolean addJsDoc();

  /**
   * The text of the value passed at the call sites.
   */
  String getInitialValue();

  /**
   * The function that gets the parameter.
   */
  @Nullable
  JSFunction functionForIntroduceParameter();

  /**
   * Settings for an expression: the parameter goes to the function the expression is in.
   */
  abstract class Base implements JSIntroduceParameterSettings {
    private final Pair<JSExpression, TextRange> myExpressionDescriptor;

    protected Base(@NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
      myExpressionDescriptor = expressionDescriptor;
    }

    @Nullable
    @Override
    public JSFunction functionForIntroduceParameter() {
      // This is the nearest function enclosing the expression, looked up on each call. It is null
      // if the expression is not inside a function.
      return PsiTreeUtil.getParentOfType(myExpressionDescriptor.first, JSFunction.class);
    }
  }
}
