/*
 * Handles the stub form of a TypeScript export assignment. createStub snapshots a parsed
 * TypeScriptExportAssignment into a TypeScriptExportAssignmentStubImpl, and deserialize reads the
 * same stub class from a StubInputStream. construct builds the TypeScriptExportAssignmentImpl for
 * an AST node. Both stub paths pass this element type into the stub.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptExportAssignmentImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptExportAssignmentStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExportAssignmentElementType extends JSStubElementType<TypeScriptExportAssignmentStub, TypeScriptExportAssignment> {
  public TypeScriptExportAssignmentElementType() {
    // Unlike the sibling types, this id carries no TYPESCRIPT_ prefix.
    super("EXPORT_ASSIGNMENT");
  }

  @NotNull
  @Override
  public TypeScriptExportAssignmentStub createStub(@NotNull final TypeScriptExportAssignment psi, final StubElement parentStub) {
    // The stub is built from the PSI node under parentStub and keeps a reference to this element
    // type.
    return new TypeScriptExportAssignmentStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(final ASTNode node) {
    // Creates the PSI wrapper directly from the AST node, independent of any stub.
    return new TypeScriptExportAssignmentImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptExportAssignmentStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Must build the same stub class as createStub so that stubs read from the stream match those
    // built from PSI.
    return new TypeScriptExportAssignmentStubImpl(dataStream, parentStub, this);
  }
}
