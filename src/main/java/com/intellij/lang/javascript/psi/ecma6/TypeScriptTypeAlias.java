/*
 * A type alias, a class-like declaration with type parameters that exists only at compile time.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeAlias extends JSClass<TypeScriptTypeAliasStub>, TypeScriptTypeParameterListOwner, TypeScriptCompileTimeType {
  /**
   * The written type on the right of the alias, or null.
   */
  @Nullable
  TypeScriptType getTypeDeclaration();

  /**
   * The resolved type of that declaration, or null.
   */
  @Nullable
  JSType getParsedTypeDeclaration();
}
