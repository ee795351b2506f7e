package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;

/**
 * Stub of a property signature of a type.
 */
public interface TypeScriptPropertySignatureStub extends JSQualifiedStub<TypeScriptPropertySignature>, JSTypeOwnerStub<TypeScriptPropertySignature> {
  /**
   * The optional mark is kept apart from the type string of the property.
   */
  boolean isOptional();
}
