package com.intellij.psi.css;

/**
 * A name imported by "@value a, b as c from 'file';".
 */
public interface CssValueImportedAlias extends CssNamedElement {
}
