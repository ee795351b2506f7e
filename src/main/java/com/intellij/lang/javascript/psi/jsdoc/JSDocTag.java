package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.Nullable;

/**
 * A tag of a documentation comment, like @param.
 */
public interface JSDocTag extends JSElement, PsiNamedElement {
  /**
   * Shared empty result for a comment without tags.
   */
  JSDocTag[] EMPTY_ARRAY = new JSDocTag[0];

  /**
   * Null when nothing follows the tag name.
   */
  @Nullable
  JSDocTagValue getValue();
}
