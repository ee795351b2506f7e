package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

/**
 * "@value name: text;".
 */
public interface CssValueDeclaration extends CssNamedElement {
  /**
   * The text after the colon, trimmed.
   */
  @NotNull
  String getValueValueText();
}
