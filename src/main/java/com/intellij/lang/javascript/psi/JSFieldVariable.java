package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

/**
 * Any declaration that holds a value like a variable does: a variable, a field, a parameter.
 */
public interface JSFieldVariable extends JSQualifiedNamedElement, JSAttributeListOwner, JSInitializerOwner, JSTypeDeclarationOwner, JSPsiElementBase, JSConstStatusOwner {
}
