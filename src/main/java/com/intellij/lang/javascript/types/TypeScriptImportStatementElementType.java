/*
 * Connects the TypeScript import statement node to its PSI class and its stub class, so import
 * statements can be kept in the stub tree and read back without reparsing the file. During
 * indexing, createStub builds a stub from the live PSI element. On later loads, deserialize
 * rebuilds the same stub from the stored stream. construct wraps an AST node when the full tree is
 * built.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptImportStatementStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportStatementElementType extends JSStubElementType<TypeScriptImportStatementStub, TypeScriptImportStatement> {
  public TypeScriptImportStatementElementType() {
    // This string becomes the element type's debug name, which identifies import statement nodes
    // in tree dumps.
    super("TYPESCRIPT_IMPORT_STATEMENT");
  }

  @NotNull
  @Override
  public TypeScriptImportStatementStub createStub(@NotNull TypeScriptImportStatement psi, StubElement parentStub) {
    // The stub takes its data from psi and attaches under parentStub, which fixes its place in the
    // file's stub tree.
    return new TypeScriptImportStatementStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptImportStatementImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptImportStatementStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub impl reads its own fields from dataStream, so the order it reads them in must match
    // the order they were written.
    return new TypeScriptImportStatementStubImpl(dataStream, parentStub);
  }
}
