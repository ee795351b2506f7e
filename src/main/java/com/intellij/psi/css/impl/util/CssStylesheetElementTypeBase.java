package com.intellij.psi.css.impl.util;

/**
 * Marks the element types of stylesheet nodes (the lazily parsed one and the parsed one), the
 * top level of a stylesheet's tree.
 */
public interface CssStylesheetElementTypeBase {
}
