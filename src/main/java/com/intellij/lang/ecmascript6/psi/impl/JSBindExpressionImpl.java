package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.tree.IElementType;

/**
 * A bind expression of the proposal "obj::func" or "::obj.func": a function bound to an object.
 */
public class JSBindExpressionImpl extends JSExpressionImpl {
  public JSBindExpressionImpl(final IElementType elementType) {
    // Nothing specific to binding is added, so it behaves as a plain expression element.
    super(elementType);
  }
}
