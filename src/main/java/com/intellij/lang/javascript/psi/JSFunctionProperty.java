/*
 * One element that is both a property and a function.
 */
package com.intellij.lang.javascript.psi;

public interface JSFunctionProperty extends JSProperty, JSFunction {
}
