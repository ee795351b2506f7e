/*
 * A variable that owns a type declaration, narrowing its type element to a TypeScript type that
 * may be null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptVariable extends JSVariable, JSTypeDeclarationOwner {
  @Override
  @Nullable
  TypeScriptType getTypeElement();
}
