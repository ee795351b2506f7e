package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssMediaType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The comma-separated media queries of @media or @import.
 */
public interface CssMediumList extends CssElement {
  /**
   * The media types the queries name, in order; screen when none is named.
   */
  @NotNull
  Set<CssMediaType> getTypes();
}
