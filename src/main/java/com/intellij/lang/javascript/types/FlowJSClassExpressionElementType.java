/*
 * Element type for Flow class expressions. It ties the three ways such a node is materialized to
 * Flow-specific classes: PSI built from a parsed AST node, a stub built from existing PSI, and a
 * stub rebuilt from a serialized stream. Everything else it needs comes from
 * FlowJSClassElementType, which it extends.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.flow.FlowJSClassExpressionStubImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSClassExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.FlowJSClass;
import com.intellij.lang.javascript.psi.stubs.FlowJSClassStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSClassExpressionElementType extends FlowJSClassElementType {
  public FlowJSClassExpressionElementType(String debugName) {
    super(debugName);
  }

  @NotNull
  @Override
  public FlowJSClassStub createStub(@NotNull final ES6Class psi, final StubElement parentStub) {
    // The cast assumes every PSI handed to this type is a FlowJSClass, so any other ES6Class would
    // fail here with a ClassCastException.
    return new FlowJSClassExpressionStubImpl((FlowJSClass)psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6ClassStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new FlowJSClassExpressionStubImpl(dataStream, parentStub, this);
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new FlowJSClassExpressionImpl(node);
  }
}
