/*
 * A shorthand destructuring property, which is at once the property and its variable.
 */
package com.intellij.lang.javascript.psi;

public interface JSDestructuringShorthandedProperty extends JSDestructuringProperty, JSVariable {
}
