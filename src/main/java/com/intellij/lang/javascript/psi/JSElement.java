package com.intellij.lang.javascript.psi;

import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayFactory;

/**
 * An element of the JavaScript tree of any dialect.
 */
public interface JSElement extends PsiElement, NavigatablePsiElement {
  JSElement[] EMPTY_ARRAY = new JSElement[0];
  /**
   * Count zero yields the shared EMPTY_ARRAY; any other count gives a new array.
   */
  ArrayFactory<JSElement> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSElement[count];
}
