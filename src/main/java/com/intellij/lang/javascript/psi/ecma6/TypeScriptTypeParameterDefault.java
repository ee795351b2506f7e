/*
 * A stub-backed JS element holding a single type through getTypeElement, which is null when
 * absent.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterDefaultStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeParameterDefault extends JSElement, StubBasedPsiElement<TypeScriptTypeParameterDefaultStub> {
  @Nullable
  TypeScriptType getTypeElement();
}
