package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;

/**
 * Any declaration that holds a value like a variable does: a variable, a field, a parameter.
 */
public interface JSFieldVariable extends JSAttributeListOwner, JSInitializerOwner, JSTypeDeclarationOwner, JSPsiElementBase, JSConstStatusOwner {
}
