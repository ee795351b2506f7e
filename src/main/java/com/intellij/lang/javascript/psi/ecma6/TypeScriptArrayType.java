/*
 * Describes an array type that can be built from a stub, giving its element type and the modifiers
 * written before it; either may be null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.TypeScriptArrayTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptArrayType extends TypeScriptType, StubBasedPsiElement<TypeScriptArrayTypeStub> {
  @Nullable
  TypeScriptType getType();

  /**
   * The modifiers before the type, like readonly.
   */
  @Nullable
  JSAttributeList getAttributeList();
}
