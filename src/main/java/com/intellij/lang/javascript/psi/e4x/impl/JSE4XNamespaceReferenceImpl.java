/*
 * E4X namespace reference element whose element type comes from the constructor. It exposes its
 * reference expression child as the namespace being referred to.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.e4x.JSE4XNamespaceReference;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.tree.IElementType;

public class JSE4XNamespaceReferenceImpl
    extends JSElementImpl
    implements JSE4XNamespaceReference {

  public JSE4XNamespaceReferenceImpl(IElementType elementType) {
    super(elementType);
  }

  public JSReferenceExpression getNamespaceReference() {
    // Takes the child whose element type is REFERENCE_EXPRESSION and casts it to the reference
    // expression interface.
    return (JSReferenceExpression)findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }
}
