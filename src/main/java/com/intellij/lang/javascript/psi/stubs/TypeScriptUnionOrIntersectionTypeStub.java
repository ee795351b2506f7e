package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;

/**
 * Stub of a union or intersection type.
 */
public interface TypeScriptUnionOrIntersectionTypeStub extends JSStubElement<TypeScriptUnionOrIntersectionType> {
  /**
   * One stub serves both kinds; false means an intersection.
   */
  boolean isUnion();
}
