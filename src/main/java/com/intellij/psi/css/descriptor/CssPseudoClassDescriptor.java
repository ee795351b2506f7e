package com.intellij.psi.css.descriptor;

/**
 * A pseudo-class of the scheme.
 */
public interface CssPseudoClassDescriptor extends CssPseudoSelectorDescriptor {
}
