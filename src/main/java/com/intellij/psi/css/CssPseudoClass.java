package com.intellij.psi.css;

/**
 * A pseudo-class suffix: ":hover".
 */
public interface CssPseudoClass extends CssPseudoSelector {
}
