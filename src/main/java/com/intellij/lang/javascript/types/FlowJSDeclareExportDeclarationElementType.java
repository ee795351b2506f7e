/*
 * Element type registered under the debug name "DECLARE_EXPORT_DECLARATION" that produces Flow
 * declare-export declarations in both the PSI tree and the stub tree. construct wraps an AST node
 * in PSI, createStub snapshots existing PSI into a stub, and deserialize rebuilds that stub from a
 * stream. The three methods keep no state of their own, and each passes this element type into the
 * object it creates.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSDeclareExportDeclarationImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSDeclareExportDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.impl.FlowJSDeclareExportDeclarationStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSDeclareExportDeclarationElementType
                    extends JSStubElementType<JSStubElement<FlowJSDeclareExportDeclaration>, FlowJSDeclareExportDeclaration> {
  public FlowJSDeclareExportDeclarationElementType() {
    super("DECLARE_EXPORT_DECLARATION");
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new FlowJSDeclareExportDeclarationImpl(node);
  }

  @NotNull
  @Override
  public JSStubElement<FlowJSDeclareExportDeclaration> createStub(@NotNull FlowJSDeclareExportDeclaration psi, StubElement parentStub) {
    return new FlowJSDeclareExportDeclarationStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSStubElement<FlowJSDeclareExportDeclaration> deserialize(@NotNull StubInputStream stream, StubElement parentStub) throws IOException {
    // The stub implementation's stream constructor does the actual reading, so an IOException from
    // a truncated or mismatched stream surfaces from this call.
    return new FlowJSDeclareExportDeclarationStubImpl(stream, parentStub, this);
  }
}
