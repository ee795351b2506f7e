/*
 * Keeps the text of an ActionScript import in its stub.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an ActionScript import statement.
 */
public interface JSImportStatementStub extends JSStubElement<JSImportStatement> {
  /**
   * Null when the stub holds no import text.
   */
  @Nullable
  String getImportText();
}
