/*
 * Element type for export declarations, binding ES6ExportDeclaration PSI to
 * ES6ExportDeclarationStub through JSStubElementType. construct wraps a node in
 * ES6ExportDeclarationImpl, createStub records parsed PSI in an ES6ExportDeclarationStubImpl, and
 * deserialize rebuilds that stub class from a StubInputStream.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportDeclarationStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportDeclarationElementType extends JSStubElementType<ES6ExportDeclarationStub, ES6ExportDeclaration> {
  public ES6ExportDeclarationElementType() {
    // "EXPORT_DECLARATION" is the debug name given to the base type.
    super("EXPORT_DECLARATION");
  }

  @NotNull
  @Override
  public ES6ExportDeclarationStub createStub(@NotNull final ES6ExportDeclaration psi, final StubElement parentStub) {
    // Unlike the class and computed-name types, these stub constructors take no element type
    // argument.
    return new ES6ExportDeclarationStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ExportDeclarationStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Builds the same stub class as createStub, so a stored stub is read back with matching type.
    return new ES6ExportDeclarationStubImpl(dataStream, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Always returns a new object, though the base contract allows null.
    return new ES6ExportDeclarationImpl(node);
  }
}
