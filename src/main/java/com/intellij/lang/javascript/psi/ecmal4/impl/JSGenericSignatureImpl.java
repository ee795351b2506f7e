package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

/**
 * The type argument of an ActionScript generic type, the {@code .<int>} of {@code Vector.<int>}.
 */
public class JSGenericSignatureImpl extends JSElementImpl implements JSGenericSignature {
  public JSGenericSignatureImpl(final IElementType elementType) {
    super(elementType);
  }

  /**
   * The type written between the angle brackets.
   */
  @Override
  @Nullable
  public JSReferenceExpression getTypeReference() {
    // Only the first reference child is taken, so nested type arguments such as
    // Vector.<Vector.<int>> are not searched; null when the brackets hold no reference, as in
    // unfinished code.
    final ASTNode node = findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return node != null ? (JSReferenceExpression)node.getPsi() : null;
  }
}
