/*
 * A stub-backed, named type parameter with an optional constraint type, an optional default type,
 * and an owner narrowed to a type parameter list owner.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeParameter extends TypeScriptGenericOrMappedTypeParameter, JSNamedElement, JSPsiNamedElementBase, StubBasedPsiElement<TypeScriptTypeParameterStub> {
  TypeScriptTypeParameter[] EMPTY_ARRAY = new TypeScriptTypeParameter[0];
  /**
   * Zero yields the shared empty array, so no new array is allocated.
   */
  ArrayFactory<TypeScriptTypeParameter> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new TypeScriptTypeParameter[count];

  @Nullable
  TypeScriptType getTypeConstraint();

  @Nullable
  TypeScriptType getDefault();

  /**
   * Narrows the inherited owner's type, and it may still be null.
   */
  @Override
  @Nullable
  TypeScriptTypeParameterListOwner getOwner();
}
