/*
 * Keeps a namespace declaration's initial value as text, next to its qualified name.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an ActionScript namespace declaration.
 */
public interface JSNamespaceDeclarationStub extends JSQualifiedStub<JSNamespaceDeclaration> {
  /**
   * Null when the declaration has no stored initial value.
   */
  @Nullable
  String getInitialValueString();
}
