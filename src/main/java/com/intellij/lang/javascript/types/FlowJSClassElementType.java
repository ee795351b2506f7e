/*
 * Element type for Flow-typed JavaScript classes, layered on the ES6 class element type. The
 * caller supplies the type name. It builds FlowJSClassImpl PSI and FlowJSClassStubImpl stubs, so
 * Flow classes keep ES6ClassStub as their stub interface.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.flow.FlowJSClassStubImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSClassImpl;
import com.intellij.lang.javascript.psi.ecma6.FlowJSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSClassElementType extends ES6ClassElementType {
  public FlowJSClassElementType(String name) {
    super(name);
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node) {
    return new FlowJSClassImpl(node);
  }

  @Override
  @NotNull
  public ES6ClassStub createStub(@NotNull final ES6Class psi,
                               final StubElement parentStub) {
    // The cast requires that the PSI passed in is a FlowJSClass. Any other ES6Class here throws
    // ClassCastException.
    return new FlowJSClassStubImpl((FlowJSClass)psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6ClassStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads a FlowJSClassStubImpl from the stream with this type attached, matching the stub that
    // createStub produces.
    return new FlowJSClassStubImpl(dataStream, parentStub, this);
  }
}
