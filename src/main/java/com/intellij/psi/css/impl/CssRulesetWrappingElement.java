package com.intellij.psi.css.impl;

import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssRuleset;

import org.jetbrains.annotations.NotNull;

/**
 * An element of a ruleset list that holds rulesets of its own (such as @supports or @document);
 * its rulesets count among those of the list.
 */
public interface CssRulesetWrappingElement extends CssElement {
  /**
   * Never null; an element with no rulesets gives an empty array.
   */
  @NotNull
  CssRuleset[] getRulesets();
}
