package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterConstraint;

/**
 * Stub of the constraint of a type parameter.
 */
public interface TypeScriptTypeParameterConstraintStub extends JSStubElement<TypeScriptTypeParameterConstraint> {
}
