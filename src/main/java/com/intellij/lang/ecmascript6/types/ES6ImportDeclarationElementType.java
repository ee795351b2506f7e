/*
 * Stub element type for ES6 import declarations, tying three representations of one node together.
 * The platform calls construct to wrap a parsed AST node in a PSI element. It calls createStub to
 * capture that element as a lightweight stub for the index, and deserialize to rebuild the same
 * stub from stored bytes without reparsing.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportDeclarationStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportDeclarationStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportDeclarationElementType extends JSStubElementType<ES6ImportDeclarationStub, ES6ImportDeclaration> {
  public ES6ImportDeclarationElementType() {
    // The string passed to the superclass is the element type's debug name.
    super("IMPORT_DECLARATION");
  }

  @NotNull
  @Override
  public ES6ImportDeclarationStub createStub(@NotNull final ES6ImportDeclaration psi, final StubElement parentStub) {
    // This stub is built from a live PSI element and its parent stub, so the stub tree mirrors the
    // PSI tree.
    return new ES6ImportDeclarationStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ImportDeclarationStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Reads the stub back from the stream, which must yield the same fields, in the same order,
    // that were written when it was stored.
    return new ES6ImportDeclarationStubImpl(dataStream, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6ImportDeclarationImpl(node);
  }
}
