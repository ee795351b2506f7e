/*
 * Stub element type for the from clause of module statements. createStub takes a parsed
 * ES6FromClause and deserialize takes a StubInputStream, and both produce ES6FromClauseStubImpl.
 * construct wraps the AST node in ES6FromClauseImpl.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.impl.ES6FromClauseImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FromClauseStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6FromClauseStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FromClauseElementType extends JSStubElementType<ES6FromClauseStub, ES6FromClause> {
  public ES6FromClauseElementType() {
    // Gives this element type its name.
    super("FROM_CLAUSE");
  }

  @NotNull
  @Override
  public ES6FromClauseStub createStub(@NotNull ES6FromClause psi, StubElement parentStub) {
    return new ES6FromClauseStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6FromClauseStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6FromClauseStubImpl(dataStream, parentStub);
  }

  @Override
  @Nullable
  public ES6FromClause construct(ASTNode node) {
    return new ES6FromClauseImpl(node);
  }
}
