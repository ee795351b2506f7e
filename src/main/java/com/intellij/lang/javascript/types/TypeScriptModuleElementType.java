/*
 * Element type for TypeScript module declarations that joins AST, PSI and stub forms. construct
 * makes the PSI wrapper for a parsed node, createStub snapshots a PSI module into a stub, and
 * deserialize reads one back from a stub stream, each time passing this element type to the stub.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptModuleStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleElementType extends JSStubElementType<TypeScriptModuleStub, TypeScriptModule> {

  public TypeScriptModuleElementType() {
    // Delegates with the fixed debug name, so the protected constructor is the single path to the
    // base type.
    this("TYPESCRIPT_MODULE");
  }

  /**
   * Protected so that subclasses can reuse the same stub and PSI factories under their own debug
   * name.
   */
  protected TypeScriptModuleElementType(@NotNull String debugName) {
    super(debugName);
  }

  @NotNull
  @Override
  public TypeScriptModuleStub createStub(@NotNull TypeScriptModule psi, StubElement parentStub) {
    return new TypeScriptModuleStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptModuleImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptModuleStub deserialize(@NotNull StubInputStream dataStream,
                                      StubElement parentStub) throws IOException {
    return new TypeScriptModuleStubImpl(dataStream, parentStub, this);
  }
}
