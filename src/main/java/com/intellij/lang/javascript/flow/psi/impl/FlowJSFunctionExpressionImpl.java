/*
 * Function expressions and arrow functions of Flow files reuse the TypeScript function expression
 * implementation and can be built from a parsed node or from a stub. Only the parameter list
 * lookup changes: it reads the child of the plain JavaScript parameter-list element type.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.FlowJSFunctionExpressionStub;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A function expression or arrow function in a Flow file, typed by Flow annotations.
 */
public class FlowJSFunctionExpressionImpl extends TypeScriptFunctionExpressionImpl implements FlowJSFunctionExpression {
  public FlowJSFunctionExpressionImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public FlowJSFunctionExpressionImpl(@NotNull final FlowJSFunctionExpressionStub stub, @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Flow functions use the JavaScript parameter list.
   */
  @Override
  public JSParameterList getParameterList() {
    // The child is looked up by element type, through the stub tree when one is present, so
    // reading the parameters does not need the file's AST.
    return getStubOrPsiChild(JSStubElementTypes.PARAMETER_LIST);
  }
}
