package com.intellij.psi.css.descriptor;

/**
 * A pseudo-class or pseudo-element of the scheme.
 */
public interface CssPseudoSelectorDescriptor extends CssElementDescriptor {
  /**
   * Whether the selector takes arguments in parentheses, as ":nth-child(2n)".
   */
  boolean hasArguments();

  /**
   * How many colons it is written with: 1 for pseudo-classes, 2 for pseudo-elements.
   */
  int getColonPrefixLength();
}
