/*
 * Declares a parameter written as a destructuring pattern, joining both kinds of element.
 */
package com.intellij.lang.javascript.psi;

public interface JSDestructuringParameter extends JSDestructuringElement, JSParameterListElement {
}
