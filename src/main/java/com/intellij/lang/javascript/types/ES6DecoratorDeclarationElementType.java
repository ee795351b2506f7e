/*
 * Element type named "ES6_DECORATOR_DECLARATION" for decorator declarations. It builds
 * ES6DecoratorDeclarationImpl PSI from AST nodes. It also creates ES6DecoratorDeclarationStubImpl
 * stubs, either from the PSI when indexing or from a StubInputStream when loading a stored stub
 * tree.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6DecoratorDeclarationImpl;
import com.intellij.lang.ecmascript6.stubs.impl.ES6DecoratorDeclarationStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorDeclarationStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6DecoratorDeclarationElementType extends JSStubElementType<ES6DecoratorDeclarationStub, ES6DecoratorDeclaration> {
  public ES6DecoratorDeclarationElementType() {
    super("ES6_DECORATOR_DECLARATION");
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node) {
    return new ES6DecoratorDeclarationImpl(node);
  }

  @Override
  @NotNull
  public ES6DecoratorDeclarationStub createStub(@NotNull final ES6DecoratorDeclaration psi, final StubElement parentStub) {
    // The stub is built from the PSI, with its parent stub and this type, when the stub tree is
    // created.
    return new ES6DecoratorDeclarationStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6DecoratorDeclarationStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Rebuilds the stub from serialized data, so the read has to match what the stub wrote.
    return new ES6DecoratorDeclarationStubImpl(dataStream, parentStub, this);
  }
}
