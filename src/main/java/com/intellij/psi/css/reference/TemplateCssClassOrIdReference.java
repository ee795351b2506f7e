package com.intellij.psi.css.reference;

/**
 * A reference from markup (a class or id attribute value) to the class or id selectors of
 * stylesheets.
 */
public interface TemplateCssClassOrIdReference extends CssReference {
}
