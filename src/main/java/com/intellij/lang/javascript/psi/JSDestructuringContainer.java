/*
 * A common supertype that the array and object destructuring patterns both extend.
 */
package com.intellij.lang.javascript.psi;

public interface JSDestructuringContainer extends JSElement {
}
