// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.group;

import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform class, has no equals or hashCode, so rules compare by identity.
 */
public class ArrangementGroupingRule {
  @NotNull private final ArrangementSettingsToken myGroupingType;
  @NotNull private final ArrangementSettingsToken myOrderType;

  public ArrangementGroupingRule(@NotNull ArrangementSettingsToken groupingType) {
    this(groupingType, StdArrangementTokens.Order.KEEP);
  }

  public ArrangementGroupingRule(@NotNull ArrangementSettingsToken groupingType, @NotNull ArrangementSettingsToken orderType) {
    myGroupingType = groupingType;
    myOrderType = orderType;
  }

  @NotNull
  public ArrangementSettingsToken getGroupingType() {
    return myGroupingType;
  }

  @NotNull
  public ArrangementSettingsToken getOrderType() {
    return myOrderType;
  }
}
