package com.intellij.psi.css;

/**
 * An id selector: "#name".
 */
public interface CssIdSelector extends CssSelectorSuffix {
}
