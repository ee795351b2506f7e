package com.intellij.psi.css;

/**
 * A statement that ends at its own ';' (a declaration, an import, a charset), which a suppression
 * comment on the same line can apply to.
 */
public interface CssOneLineStatement extends CssElement {
}
