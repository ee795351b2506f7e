package com.intellij.lang.javascript.psi;

import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiNamedElement;

/**
 * A named element of the tree.
 */
public interface JSPsiNamedElementBase extends JSNamedElementBase, PsiNamedElement, NavigatablePsiElement {
}
