/*
 * Parameter list for TypeScript signatures that drops the `this` parameter, as recognised by
 * TypeScriptPsiUtil.isThisParameter, from both the declared and the call parameter arrays. For
 * example, `function f(this: Window, a: number)` reports only `a`, so arity and argument matching
 * ignore the `this` annotation.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.impl.JSParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class TypeScriptParameterListImpl extends JSParameterListImpl {

  public TypeScriptParameterListImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptParameterListImpl(final JSParameterListStub stub) {
    // A stub without an explicit element type gets the TypeScript parameter list type; the
    // two-argument constructor lets other element types reuse this class.
    this(stub, TypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST);
  }

  public TypeScriptParameterListImpl(final JSParameterListStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @NotNull
  @Override
  protected JSParameter[] calcParameters() {
    final JSParameter[] parameters = super.calcParameters();
    // The filter keeps the base order and returns a new array, so an index into it counts only
    // real parameters.
    return Arrays.stream(parameters).filter(p -> !TypeScriptPsiUtil.isThisParameter(p)).toArray(JSParameter[]::new);
  }

  @Override
  protected JSParameterListElement[] calcCallParameters() {
    final JSParameterListElement[] parameters = super.calcCallParameters();
    return Arrays.stream(parameters).filter(p -> !TypeScriptPsiUtil.isThisParameter(p)).toArray(JSParameterListElement[]::new);
  }

  @NotNull
  @Override
  public JSParameter[] getRawParameters() {
    return super.getRawParameters();
  }
}
