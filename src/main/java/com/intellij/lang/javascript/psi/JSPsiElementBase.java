package com.intellij.lang.javascript.psi;

/**
 * A symbol as an element: a declaration of the tree or an implicit element.
 */
public interface JSPsiElementBase extends JSElementBase, JSPsiNamedElementBase, JSNamedElement {
}
