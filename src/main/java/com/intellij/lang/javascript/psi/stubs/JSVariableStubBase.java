package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSVariable;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a variable-like declaration: its declared or inferred type and what its initializer looks like.
 */
public interface JSVariableStubBase<T extends JSVariable> extends JSQualifiedStub<T>, JSTypeOwnerStub<T> {
  boolean isConst();

  boolean hasBlockScope();

  boolean requiresTypeChecking();

  boolean hasInitializer();

  boolean hasOwnInitializer();

  boolean keepsInitializerStub();

  /**
   * Kept only when the initializer is a literal or a reference; null otherwise.
   */
  @Nullable
  String getLiteralOrReferenceInitializerText();
}
