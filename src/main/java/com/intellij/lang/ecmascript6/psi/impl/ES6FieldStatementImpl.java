/*
 * Represents a class field statement as a variable statement whose variables are only its
 * class-field children. These come from the stub when one exists and from the syntax tree
 * otherwise, and both getVariables and getDeclarations return that same array.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSVarStatementBase;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class ES6FieldStatementImpl extends JSVarStatementBase {
  public ES6FieldStatementImpl(ASTNode node) {
    super(node);
  }

  public ES6FieldStatementImpl(JSVarStatementStub node, IStubElementType type) {
    super(node, type);
  }

  @Override
  @NotNull
  public JSVariable[] getVariables() {
    return getStubSafeVariables();
  }

  @Override
  @NotNull
  public JSVariable[] getStubSafeVariables() {
    // Children of other element types under this node are not included, even if they are
    // variables.
    return getStubOrPsiChildren(JSElementTypes.ES6_CLASS_FIELDS, JSVariable.ARRAY_FACTORY);
  }

  @NotNull
  @Override
  public JSInitializerOwner[] getDeclarations() {
    return getVariables();
  }
}
