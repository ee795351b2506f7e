/*
 * A type in parentheses, built from a stub, giving the inner type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptParenthesizedTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptParenthesizedType extends TypeScriptType, StubBasedPsiElement<TypeScriptParenthesizedTypeStub> {
  /**
   * The type inside the parentheses, or null.
   */
  @Nullable
  TypeScriptType getInnerType();
}
