/*
 * Element type for default-export assignments, binding ES6ExportDefaultAssignment PSI to
 * ES6ExportDefaultAssignmentStub through JSStubElementType. construct wraps a parse-tree node in
 * ES6ExportDefaultAssignmentImpl, createStub records parsed PSI in an
 * ES6ExportDefaultAssignmentStubImpl, and deserialize rebuilds that same stub class from a
 * StubInputStream, so both directions share one stub type.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDefaultAssignmentImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDefaultAssignmentStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportDefaultAssignmentStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportDefaultAssignmentElementType extends JSStubElementType<ES6ExportDefaultAssignmentStub, ES6ExportDefaultAssignment> {
  public ES6ExportDefaultAssignmentElementType() {
    // "EXPORT_DEFAULT_ASSIGNMENT" is the debug name given to the base type.
    super("EXPORT_DEFAULT_ASSIGNMENT");
  }

  @NotNull
  @Override
  public ES6ExportDefaultAssignmentStub createStub(@NotNull final ES6ExportDefaultAssignment psi, final StubElement parentStub) {
    // The stub constructor takes the PSI and its parent stub only, with no element type argument.
    return new ES6ExportDefaultAssignmentStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ExportDefaultAssignmentStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub)
    throws IOException {
    // Builds the same stub class as createStub, so stored stubs come back with a matching type,
    // and any IOException from reading passes to the caller.
    return new ES6ExportDefaultAssignmentStubImpl(dataStream, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Always returns a new object, though the base contract allows null.
    return new ES6ExportDefaultAssignmentImpl(node);
  }
}
