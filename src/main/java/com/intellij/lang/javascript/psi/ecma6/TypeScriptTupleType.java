package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptTupleType extends TypeScriptType, StubBasedPsiElement<TypeScriptTupleTypeStub> {
  /**
   * Example: [a, b?, c?] has three elements and an optional start of 1.
   */
  @NotNull
  TypeScriptType[] getElements();

  /**
   * The index of the first optional element, or the number of elements if none is optional.
   */
  int getOptionalStart();

  /**
   * The modifiers before the type, like readonly.
   */
  @Nullable
  JSAttributeList getAttributeList();
}
