/*
 * Element type for TypeScript global module export declarations, registered under the debug name
 * TYPESCRIPT_GLOBAL_MODULE_EXPORT. construct wraps a parsed node in
 * TypeScriptGlobalModuleExportDeclarationImpl. createStub and deserialize both produce
 * TypeScriptGlobalModuleExportDeclarationStubImpl and hand it this element type, so stubs from
 * either source report the same type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptGlobalModuleExportDeclarationImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptGlobalModuleExportDeclarationStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptGlobalModuleExportDeclarationStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGlobalModuleExportDeclarationElementType
  extends JSStubElementType<TypeScriptGlobalModuleExportDeclarationStub, TypeScriptGlobalModuleExportDeclaration> {

  public TypeScriptGlobalModuleExportDeclarationElementType() {
    super("TYPESCRIPT_GLOBAL_MODULE_EXPORT");
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    // Used when the PSI for a node of this type is needed; the node is wrapped directly, with no
    // stub involved.
    return new TypeScriptGlobalModuleExportDeclarationImpl(node);
  }

  @Override
  public @NotNull TypeScriptGlobalModuleExportDeclarationStub deserialize(@NotNull StubInputStream dataStream,
                                                                          StubElement parentStub) throws IOException {
    // The stub must consume the stream in the same order it wrote its data, or the stubs read
    // after it come back wrong.
    return new TypeScriptGlobalModuleExportDeclarationStubImpl(dataStream, parentStub, this);
  }

  @Override
  public @NotNull TypeScriptGlobalModuleExportDeclarationStub createStub(@NotNull TypeScriptGlobalModuleExportDeclaration psi,
                                                                         StubElement parentStub) {
    // Builds the stub from a live PSI element when the stub tree is created; parentStub places it
    // under its enclosing element.
    return new TypeScriptGlobalModuleExportDeclarationStubImpl(psi, parentStub, this);
  }
}
