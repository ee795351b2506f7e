package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;

/**
 * Stub of a tuple type; it keeps where the optional members start.
 */
public interface TypeScriptTupleTypeStub extends JSStubElement<TypeScriptTupleType> {
  /**
   * Index of the first optional member; members before it are required.
   */
  int getOptionalStart();
}
