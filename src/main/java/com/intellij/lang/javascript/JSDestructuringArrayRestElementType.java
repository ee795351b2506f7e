/*
 * Ties the rest element of an array pattern into the stub machinery. createStub turns a parsed
 * element into a stub under its parent stub, and deserialize rebuilds that stub from a stub
 * stream. construct wraps an AST node in the PSI implementation class. Whether a node gets a stub
 * at all is settled by shouldCreateStub, which reuses the rule that the variable statement element
 * type applies to its containers.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayRestImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayRestStub;
import com.intellij.lang.javascript.types.JSVarStatementElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The rest element of an array pattern, "...rest" in "[a, ...rest] = list".
 */
public class JSDestructuringArrayRestElementType extends JSStubElementType<JSDestructuringArrayRestStub, JSDestructuringArrayRestElement> {
  public JSDestructuringArrayRestElementType() {
    super("DESTRUCTURING_ARRAY_REST");
  }

  @Override
  @NotNull
  public JSDestructuringArrayRestStub createStub(@NotNull JSDestructuringArrayRestElement psi, StubElement parentStub) {
    // The platform asks for this stub only for nodes that shouldCreateStub accepted, and it links
    // the new stub under parentStub in the stub tree.
    return new JSDestructuringArrayRestStub(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSDestructuringArrayRestImpl(node);
  }

  @Override
  @NotNull
  public JSDestructuringArrayRestStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSDestructuringArrayRestStub(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // Only rest elements of declarations ("let [...rest] = a") carry bindings worth keeping.
    return JSVarStatementElementType.shouldCreateStubForVarContainer(node);
  }
}
