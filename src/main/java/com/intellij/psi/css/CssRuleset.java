package com.intellij.psi.css;

import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A selector list followed by a declaration block.
 */
public interface CssRuleset extends CssElement {
  /**
   * Shared zero-length array for returning no rulesets without allocating each time.
   */
  CssRuleset[] EMPTY_ARRAY = new CssRuleset[0];

  @Nullable
  CssSelectorList getSelectorList();

  @NotNull
  CssSelector[] getSelectors();

  @Nullable
  CssBlock getBlock();

  /**
   * The selectors as written, joined by ", ".
   */
  @NotNull
  String getPresentableText();

  /**
   * Rulesets nested in this one's block (in dialects that allow nesting).
   */
  @NotNull
  CssRuleset[] getNestedRulesets();

  /**
   * Null when no declaration could be added; a given anchor tells where it goes.
   */
  @Nullable
  CssDeclaration addDeclaration(@NotNull String name, @NotNull String value, @Nullable CssDeclaration anchor)
    throws IncorrectOperationException;
}
