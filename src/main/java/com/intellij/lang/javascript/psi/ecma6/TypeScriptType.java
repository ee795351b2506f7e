/*
 * The base of the written TypeScript types, whose resolved type is never null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;

/**
 * A TypeScript type written in the code.
 */
public interface TypeScriptType extends JSTypeDeclaration {
  TypeScriptType[] EMPTY_ARRAY = new TypeScriptType[0];
  /**
   * A count of zero returns the shared EMPTY_ARRAY; any other count gets a new array.
   */
  ArrayFactory<TypeScriptType> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new TypeScriptType[count];

  /**
   * Narrows the type from its parent so that it is never null.
   */
  @Override
  @NotNull
  JSType getJSType();
}
