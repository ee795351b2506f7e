/*
 * A Flow maybe type that is a TypeScript type and can be built from a stub.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.psi.StubBasedPsiElement;

public interface FlowJSMaybeType extends TypeScriptType, StubBasedPsiElement<JSStubElement<FlowJSMaybeType>> {
}
