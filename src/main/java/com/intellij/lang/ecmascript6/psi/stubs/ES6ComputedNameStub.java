package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a computed property name; it keeps the name when the expression is a literal or a reference.
 */
public interface ES6ComputedNameStub extends JSStubElement<ES6ComputedName> {
  /**
   * Null when the expression is not a literal.
   */
  @Nullable
  String getExpressionAsPropertyName();

  /**
   * Null when the expression is not a reference.
   */
  @Nullable
  String getExpressionAsReferenceName();
}
