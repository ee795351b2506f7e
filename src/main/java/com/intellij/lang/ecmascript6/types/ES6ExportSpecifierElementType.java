/*
 * Stub element type for export specifiers that ties them to their stub and PSI classes. A stub
 * comes from either a parsed ES6ExportSpecifier or a StubInputStream, and construct turns an AST
 * node into an ES6ExportSpecifierImpl.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportSpecifierStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportSpecifierElementType extends JSStubElementType<ES6ExportSpecifierStub, ES6ExportSpecifier> {
  public ES6ExportSpecifierElementType() {
    // Distinct name for this element type, separate from the alias type's name.
    super("EXPORT_SPECIFIER");
  }

  @NotNull
  @Override
  public ES6ExportSpecifierStub createStub(@NotNull ES6ExportSpecifier psi, StubElement parentStub) {
    return new ES6ExportSpecifierStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ExportSpecifierStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6ExportSpecifierStubImpl(dataStream, parentStub);
  }

  @Override
  @Nullable
  public ES6ExportSpecifier construct(ASTNode node) {
    return new ES6ExportSpecifierImpl(node);
  }
}
