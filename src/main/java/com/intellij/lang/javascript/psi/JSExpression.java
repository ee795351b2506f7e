package com.intellij.lang.javascript.psi;

import com.intellij.util.ArrayFactory;

public interface JSExpression extends JSElement {
  JSExpression[] EMPTY_ARRAY = new JSExpression[0];
  ArrayFactory<JSExpression> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSExpression[count];

  JSExpression replace(JSExpression other);
}
