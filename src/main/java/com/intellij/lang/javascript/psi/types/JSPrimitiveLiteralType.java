/*
 * Literal type holding a non-null TValue; asPrimitiveType builds the matching named primitive type
 * from getPrimitiveTypeText, the source and the type context.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

public interface JSPrimitiveLiteralType<TValue> extends JSType, JSLiteralType {
  @NotNull TValue getLiteral();

  @NotNull JSTypeContext getTypeContext();

  @NotNull
  String getPrimitiveTypeText();

  @NotNull
  @Override
  default JSType asPrimitiveType() {
    return JSNamedTypeFactory.createType(getPrimitiveTypeText(), getSource(), getTypeContext());
  }
}
