/*
 * A stub-backed TypeScript type exposing one nested type through getOperatorType, null when
 * absent.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeOperatorStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeOperator extends TypeScriptType, StubBasedPsiElement<TypeScriptTypeOperatorStub> {
  @Nullable
  TypeScriptType getOperatorType();
}
