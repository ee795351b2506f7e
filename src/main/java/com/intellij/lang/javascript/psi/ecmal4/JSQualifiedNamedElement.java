package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;

/**
 * A named element of the tree that has a qualified name.
 */
public interface JSQualifiedNamedElement extends JSNamedElement, JSPsiElementBase {
}
