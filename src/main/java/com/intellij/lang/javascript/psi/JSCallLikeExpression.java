package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls, new-expressions and the like.
 */
public interface JSCallLikeExpression extends JSExpression, JSCallItem {
  @Nullable
  JSExpression getMethodExpression();

  /**
   * Never null per annotation; a call without arguments gives an empty array.
   */
  @NotNull
  JSExpression[] getArguments();

  /**
   * By default true just when this is a JSNewExpression; implementations may override it.
   */
  default boolean isNewExpression() {
    return this instanceof JSNewExpression;
  }

  @Nullable
  default PsiElement getPsiContext() {
    return this;
  }

  /**
   * The index of the first argument in the argument list; tagged templates count their strings first.
   */
  default int getFirstArgumentIndex() {
    return 0;
  }

  @Override
  @NotNull
  default List<JSType> getArgumentTypes(boolean contextual) {
    // Argument types follow the argument expressions in order, and contextual is passed through
    // unchanged.
    return JSPsiBasedTypeOfType.mapAsArguments(getArguments(), contextual);
  }
}
