/*
 * The this type, built from a stub, which is also a reference.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;

public interface TypeScriptThisType extends TypeScriptType, PsiReference, StubBasedPsiElement<TypeScriptThisTypeStub> {
}
