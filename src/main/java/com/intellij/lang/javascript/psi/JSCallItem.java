package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A call as the type evaluation sees it: the argument types and the place of the call.
 */
public interface JSCallItem {
  @NotNull
  List<JSType> getArgumentTypes(boolean contextual);

  @Nullable
  PsiElement getPsiContext();

  @NotNull
  default JSTypeDeclaration[] getTypeArguments() {
    // The defaults are no explicit type arguments, no qualifier type and not a new-expression.
    // Implementations override what they know.
    return JSTypeDeclaration.EMPTY_ARRAY;
  }

  @Nullable
  default JSType getQualifierType() {
    return null;
  }

  default boolean isNewExpression() {
    return false;
  }
}
