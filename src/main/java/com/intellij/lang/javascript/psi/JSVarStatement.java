/*
 * A var, let or const declaration statement that can be backed by a stub. It lists its declared
 * variables and declarations and names its keyword.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSVarStatement extends JSStatement, JSAttributeListOwner, StubBasedPsiElement<JSVarStatementStub> {
  @NotNull
  JSVariable[] getVariables();

  @NotNull
  JSVariable[] getStubSafeVariables();

  @NotNull
  JSInitializerOwner[] getDeclarations();

  @Nullable
  VarKeyword getVarKeyword();

  /**
   * The keyword that starts the declaration.
   */
  enum VarKeyword {
    /**
     * Each constant keeps the keyword exactly as written in source, so LET.getText() returns let.
     */
    VAR("var"), LET("let"), CONST("const");

    private final String myText;

    VarKeyword(@NotNull String text) {
      myText = text;
    }

    /**
     * The keyword as it is written.
     */
    @NotNull
    public String getText() {
      return myText;
    }
  }
}
