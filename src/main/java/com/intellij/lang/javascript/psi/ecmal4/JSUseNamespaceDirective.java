/*
 * Declares a stub-based use namespace directive that gives the namespace both as a nullable name
 * string and as a nullable reference expression.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.stubs.JSUseNamespaceDirectiveStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSUseNamespaceDirective extends JSStatement, StubBasedPsiElement<JSUseNamespaceDirectiveStub> {
  @Nullable
  String getNamespaceToBeUsed();

  @Nullable
  JSReferenceExpression getNamespaceReference();
}
