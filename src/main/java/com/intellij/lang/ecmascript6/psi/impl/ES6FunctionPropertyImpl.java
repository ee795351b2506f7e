/*
 * Implements a function property on top of the shared function property base and adds lookup of a
 * computed name. That name is read from the stub children when a stub exists and from the tree
 * otherwise.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.psi.impl.JSFunctionPropertyImpl;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.Nullable;

public class ES6FunctionPropertyImpl extends JSFunctionPropertyImpl<ES6FunctionPropertyStub<?>> implements ES6FunctionProperty {
  public ES6FunctionPropertyImpl(ASTNode node) {
    super(node);
  }

  public ES6FunctionPropertyImpl(ES6FunctionPropertyStub stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Nullable
  @Override
  public ES6ComputedName getComputedPropertyName() {
    // Null when this element has no computed-name child.
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  public boolean isShorthanded() {
    // This element type always reports false, whatever its source text is.
    return false;
  }
}
