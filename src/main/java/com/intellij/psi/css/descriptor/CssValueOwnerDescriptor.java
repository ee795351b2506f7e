package com.intellij.psi.css.descriptor;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * A descriptor whose element takes a value with a grammar: a property, a function, a media feature.
 */
public interface CssValueOwnerDescriptor extends CssElementDescriptor {
  @NotNull
  CssValueDescriptor getValueDescriptor();

  /**
   * The value grammar and the descriptions of its parts, as HTML.
   */
  @NotNull
  default String getValuePresentableDescription() {
    // Empty by default; descriptors with nothing to show need not override it.
    return "";
  }
}
