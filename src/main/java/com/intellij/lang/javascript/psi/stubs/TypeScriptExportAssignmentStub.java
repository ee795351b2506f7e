package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an "export =" assignment; it keeps the exported name when the expression is one.
 */
public interface TypeScriptExportAssignmentStub extends JSStubElement<TypeScriptExportAssignment> {
  /**
   * Null when the exported expression is not a plain identifier.
   */
  @Nullable
  String getExpressionAsIdentifier();
}
