package com.intellij.psi.css.descriptor;

/**
 * A pseudo-class or pseudo-element of the scheme.
 */
public interface CssPseudoSelectorDescriptor extends CssElementDescriptor {
}
