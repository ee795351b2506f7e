package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

/**
 * The rulesets and at-rules of a stylesheet or of an at-rule's body.
 */
public interface CssRulesetList extends CssElement {
  @NotNull
  CssRuleset[] getRulesets();

  /**
   * With allMedias false, only rulesets of media blocks that apply to screen are added.
   */
  @NotNull
  CssRuleset[] getRulesets(boolean allMedias);

  /**
   * Never null: a list without at-rules yields an empty array.
   */
  @NotNull
  CssAtRule[] getAtRules();
}
