package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.lang.javascript.psi.ecma6.FlowJSDeclareExportDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A Flow {@code declare export ...} of a library definition, e.g. {@code declare export default
 * string;}: an export declaration of a declared module.
 */
public class FlowJSDeclareExportDeclarationImpl extends ES6ExportDeclarationImpl implements FlowJSDeclareExportDeclaration {
  public FlowJSDeclareExportDeclarationImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * The stub is used as an export declaration stub, which the element type is expected to build.
   */
  public FlowJSDeclareExportDeclarationImpl(@NotNull final JSStubElement<FlowJSDeclareExportDeclaration> stub,
                                            @NotNull final IStubElementType elementType) {
    // Java rejects a direct cast between these types, so the cast goes through Object. The check
    // then happens at run time: a stub that is not an ES6ExportDeclarationStub throws
    // ClassCastException here.
    super((ES6ExportDeclarationStub)(Object)stub, elementType);
  }
}
