/*
 * A function parameter as a stub-based variable. It narrows the attribute list to the tree's own
 * type and reads its inferred type from its type decorator.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

public interface JSParameter extends JSVariable, JSParameterListElement, StubBasedPsiElement<JSVariableStubBase> {
  JSParameter[] EMPTY_ARRAY = new JSParameter[0];
  /**
   * Returns EMPTY_ARRAY for zero and allocates a new array otherwise.
   */
  ArrayFactory<JSParameter> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSParameter[count];

  @Override
  @Nullable
  JSAttributeList getAttributeList();

  @Nullable
  default JSType getInferredType() {
    return getTypeDecorator().getInferredType();
  }

  default boolean isDecoratorRest() {
    return false;
  }
}
