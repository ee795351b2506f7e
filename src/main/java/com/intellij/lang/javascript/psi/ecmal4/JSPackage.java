package com.intellij.lang.javascript.psi.ecmal4;

/**
 * A package of ActionScript as a target of resolve.
 */
public interface JSPackage extends JSQualifiedNamedElement {
}
