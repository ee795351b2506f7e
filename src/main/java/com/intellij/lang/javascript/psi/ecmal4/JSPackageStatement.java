/*
 * Declares a stub-based package statement with a qualified name. getStatements lists its source
 * elements, and setQualifiedName renames it, throwing IncorrectOperationException when the change
 * cannot be made.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.stubs.JSPackageStatementStub;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public interface JSPackageStatement extends JSQualifiedNamedElement, JSStatement, StubBasedPsiElement<JSPackageStatementStub> {
  @NotNull
  JSSourceElement[] getStatements();

  void setQualifiedName(@NotNull String qName) throws IncorrectOperationException;
}
