/*
 * Wires export specifier alias nodes to their stub and PSI classes. createStub builds a stub from
 * a parsed alias element, deserialize rebuilds the same stub class from a StubInputStream, and
 * construct wraps an AST node in the alias PSI implementation.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierAliasImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportSpecifierAliasStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportSpecifierAliasElementType extends JSStubElementType<ES6ExportSpecifierAliasStub, ES6ExportSpecifierAlias> {
  public ES6ExportSpecifierAliasElementType() {
    // The name passed here labels this element type, and each element type in this package passes
    // its own distinct string.
    super("EXPORT_SPECIFIER_ALIAS");
  }

  @NotNull
  @Override
  public ES6ExportSpecifierAliasStub createStub(@NotNull ES6ExportSpecifierAlias psi, StubElement parentStub) {
    return new ES6ExportSpecifierAliasStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ExportSpecifierAliasStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub is rebuilt straight from the stream, so its reading must stay in step with how the
    // stub was serialized.
    return new ES6ExportSpecifierAliasStubImpl(dataStream, parentStub);
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node) {
    return new ES6ExportSpecifierAliasImpl(node);
  }
}
