package com.intellij.psi.css;

import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiNamedElement;

/**
 * A stylesheet element that declares a name other elements refer to, such as a value declaration.
 */
public interface CssNamedElement extends CssElement, PsiNamedElement, NavigationItem {
}
