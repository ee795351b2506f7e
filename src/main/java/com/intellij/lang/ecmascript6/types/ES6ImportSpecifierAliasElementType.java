/*
 * Stub element type for the alias part of an ES6 import specifier. It has the same three-way
 * wiring as the other import types: construct wraps an AST node in a PSI element, createStub
 * snapshots that element for indexing, and deserialize restores the snapshot from storage.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierAliasImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportSpecifierAliasStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportSpecifierAliasElementType extends JSStubElementType<ES6ImportSpecifierAliasStub, ES6ImportSpecifierAlias> {
  public ES6ImportSpecifierAliasElementType() {
    // This debug name is handed to the superclass constructor.
    super("IMPORT_SPECIFIER_ALIAS");
  }

  @NotNull
  @Override
  public ES6ImportSpecifierAliasStub createStub(@NotNull final ES6ImportSpecifierAlias psi, final StubElement parentStub) {
    // Pairs with deserialize: the stub captured here from the PSI element is what later gets
    // written and read back.
    return new ES6ImportSpecifierAliasStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ImportSpecifierAliasStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Builds the alias stub under the given parent while reading from the stream, so stored data
    // must match what this stub impl expects.
    return new ES6ImportSpecifierAliasStubImpl(dataStream, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Wraps the tree node in the alias PSI implementation; this is used when the element is backed
    // by a real AST rather than a stub.
    return new ES6ImportSpecifierAliasImpl(node);
  }
}
