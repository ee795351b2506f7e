package com.intellij.lang.javascript.psi.stubs;

/**
 * A property whose name comes from a string or number literal, as in a literal type key.
 */
public interface TypeScriptLiteralBasedPropertyElement extends JSImplicitElement {
}
