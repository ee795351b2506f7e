package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an "export default" assignment; it keeps the exported name when the expression is one.
 */
public interface ES6ExportDefaultAssignmentStub extends JSStubElement<ES6ExportDefaultAssignment> {
  /**
   * Null when the exported expression is not a single identifier, e.g. a call.
   */
  @Nullable
  String getExpressionAsIdentifier();
}
