package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;

/**
 * Stub of a mapped type and its readonly and optional modifiers.
 */
public interface TypeScriptMappedTypeStub extends JSStubElement<TypeScriptMappedType> {
  /**
   * Minus forms are separate flags, for modifiers the mapped type removes rather than adds.
   */
  boolean isReadonly();

  boolean isMinusReadonly();

  boolean isOptional();

  boolean isMinusOptional();
}
