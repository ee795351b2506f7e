package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiNameIdentifierOwner;

import org.jetbrains.annotations.Nullable;

/**
 * An element whose name can be changed and located in the text.
 */
public interface JSNamedElement extends PsiNameIdentifierOwner, JSElement {
  /**
   * Null when the element has no name written in the text.
   */
  @Nullable
  ASTNode findNameIdentifier();
}
