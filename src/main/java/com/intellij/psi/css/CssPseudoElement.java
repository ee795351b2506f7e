package com.intellij.psi.css;

/**
 * A pseudo-element suffix: "::before".
 */
public interface CssPseudoElement extends CssPseudoSelector {
}
