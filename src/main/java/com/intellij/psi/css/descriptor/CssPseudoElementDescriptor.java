package com.intellij.psi.css.descriptor;

/**
 * A pseudo-element of the scheme.
 */
public interface CssPseudoElementDescriptor extends CssPseudoSelectorDescriptor {
}
