package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSAttributeNameValuePairStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A name with its value inside an attribute; the name is empty for the default value.
 */
public interface JSAttributeNameValuePair extends JSNamedElement, StubBasedPsiElement<JSAttributeNameValuePairStub> {
  /**
   * The value as a plain string; may be null.
   */
  @Nullable
  String getSimpleValue();

  /**
   * The node holding the value as written, or null when there is none.
   */
  @Nullable
  ASTNode getValueNode();
}
