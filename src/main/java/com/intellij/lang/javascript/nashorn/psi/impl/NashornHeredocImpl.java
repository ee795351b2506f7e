package com.intellij.lang.javascript.nashorn.psi.impl;

import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.tree.IElementType;

/**
 * A heredoc string of Nashorn scripting mode ("<<EOF ... EOF"), taken as a string literal.
 */
public class NashornHeredocImpl extends JSExpressionImpl {
  /**
   * The node type is passed in; the parser fills the node with the single heredoc token.
   */
  public NashornHeredocImpl(final IElementType elementType) {
    super(elementType);
  }
}
