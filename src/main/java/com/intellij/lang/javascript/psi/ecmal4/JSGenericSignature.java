package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

import org.jetbrains.annotations.Nullable;

/**
 * The type arguments of an ActionScript generic type, like Vector.<int>.
 */
public interface JSGenericSignature extends JSElement {
  /**
   * The reference to the type argument, such as int in Vector.<int>; may be null.
   */
  @Nullable
  JSReferenceExpression getTypeReference();
}
