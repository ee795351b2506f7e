/*
 * Declares a stub-based import statement that exposes the text it imports; getImportText may
 * return null.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.stubs.JSImportStatementStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSImportStatement extends JSStatement, StubBasedPsiElement<JSImportStatementStub> {
  @Nullable
  String getImportText();
}
