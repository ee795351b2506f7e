/*
 * A stub-backed TypeScript type exposing its reference both as text and as an expression; either
 * may be null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeofType extends TypeScriptType, StubBasedPsiElement<TypeScriptTypeofTypeStub> {
  @Nullable
  String getReferenceText();

  @Nullable
  JSExpression getExpression();
}
