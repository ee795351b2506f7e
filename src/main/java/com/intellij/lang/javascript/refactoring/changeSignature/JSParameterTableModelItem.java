package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of the Change Signature parameters table. Besides the type and the value passed at the
 * calls, a JavaScript parameter may have a default value (its initializer) in the declaration.
 */
public class JSParameterTableModelItem extends ParameterTableModelItemBase<JSParameterInfo> {
  /**
   * Always present, unlike the type and value fragments, which may be null.
   */
  @NotNull public final JSExpressionCodeFragment initializerCodeFragment;

  public JSParameterTableModelItem(@NotNull JSParameterInfo parameter,
                                   @Nullable PsiCodeFragment typeCodeFragment,
                                   @Nullable PsiCodeFragment defaultValueCodeFragment,
                                   @NotNull JSExpressionCodeFragment initializerCodeFragment) {
    super(parameter, typeCodeFragment, defaultValueCodeFragment);
    this.initializerCodeFragment = initializerCodeFragment;
  }

  @Override
  public boolean isEllipsisType() {
    // A rest parameter, as in "...args", takes a variable number of arguments.
    return parameter.isRest();
  }
}
