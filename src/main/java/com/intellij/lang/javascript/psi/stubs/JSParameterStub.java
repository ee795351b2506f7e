/*
 * Adds a parameter's rest, optional and rest-type flags to what a variable stub keeps.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSParameter;

/**
 * Stub of a function parameter.
 */
public interface JSParameterStub extends JSVariableStubBase<JSParameter> {
  boolean isRest();

  boolean isOptional();

  boolean isTypeRest();
}
