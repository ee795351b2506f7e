/*
 * Plain Flow type-predicate node built from its element type, with no behavior added to the base
 * JS element.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.tree.IElementType;

public class FlowJSTypePredicateImpl extends JSElementImpl {
  public FlowJSTypePredicateImpl(IElementType elementType) {
    super(elementType);
  }
}
