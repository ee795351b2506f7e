package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

/**
 * One query of a medium list: "only screen and (min-width: 100px)".
 */
public interface CssMediaQuery extends CssElement {
  CssMediaQuery[] EMPTY_ARRAY = new CssMediaQuery[0];
  /**
   * A count of 0 reuses EMPTY_ARRAY; only larger counts allocate a new array.
   */
  ArrayFactory<CssMediaQuery> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new CssMediaQuery[count];

  /**
   * The media type of the query, null when it has none (only expressions).
   */
  @Nullable
  CssMediaType getMediaType();
}
