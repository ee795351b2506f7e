package com.intellij.psi.css;

import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One selector of a selector list: simple selectors joined by combinators.
 */
public interface CssSelector extends CssElement {
  /**
   * Shared zero-length array for returning no selectors without allocating each time.
   */
  CssSelector[] EMPTY_ARRAY = new CssSelector[0];

  /**
   * In the order written; the combinator before each one is read from that simple selector, not
   * stored here.
   */
  @NotNull
  CssSimpleSelector[] getSimpleSelectors();

  @NotNull
  String getPresentableText();

  /**
   * Whether the selector applies to the tag; when it does, the mapping tells which simple selector
   * matched which tag on the way up the tag tree.
   */
  boolean isMatch(@NotNull XmlTag tag, @NotNull CssResolver resolver, @Nullable Map<XmlTag, CssSimpleSelector> mapping);

  /**
   * True for a nested selector that refers to its parent ruleset's selectors through '&amp;'.
   */
  boolean isAmpersandSelector();

  /**
   * Feeds the processor the selectors this one stands for once every '&amp;' is replaced by the
   * parent ruleset's selectors; stops when the processor returns false.
   */
  boolean processAmpersandEvaluatedSelectors(@NotNull Processor<? super CssSelector> processor);
}
