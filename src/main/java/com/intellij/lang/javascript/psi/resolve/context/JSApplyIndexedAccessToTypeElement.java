/*
 * Resolves an expression like tuple[n] by reading the tuple's element type at a numeric literal
 * index. The callback is called only for a tuple qualifier and an integral index the tuple has a
 * type for.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applied JSNumberLiteralTypeImpl(n) to JSTupleType in "tuple[n]" expression
 */
public class JSApplyIndexedAccessToTypeElement implements JSApplyIndexedAccessElement {
  /**
   * A null or non-literal argument type means applyWithArgument reports nothing.
   */
  @Nullable
  private final JSType myArgumentType;

  public JSApplyIndexedAccessToTypeElement(@Nullable JSType argumentType) {
    myArgumentType = argumentType;
  }

  @Override
  public boolean applyWithArgument(@NotNull JSType qualifierType, @NotNull Consumer<? super JSType> callback) {
    if (qualifierType instanceof JSTupleType && myArgumentType instanceof JSNumberLiteralTypeImpl) {
      JSTupleType tupleType = (JSTupleType)qualifierType;
      Double literal = ((JSNumberLiteralTypeImpl)myArgumentType).getLiteral();

      int arrayNumericIndex = literal.intValue();
      // The literal must be a whole number. For 1.5, intValue gives 1 and 1.5 != 1, so nothing is
      // reported, while 2.0 reads index 2.
      if (literal == arrayNumericIndex && tupleType.hasTypeByIndex(arrayNumericIndex)) {
        callback.accept(tupleType.getTypeByIndex(arrayNumericIndex));
        return true;
      }
    }
    return false;
  }
}
