// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.model;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class ArrangementCompositeMatchCondition implements ArrangementMatchCondition {
  @NotNull private final Set<ArrangementMatchCondition> myOperands = new LinkedHashSet<>();

  @NotNull
  public Set<ArrangementMatchCondition> getOperands() {
    return myOperands;
  }

  @NotNull
  public ArrangementCompositeMatchCondition addOperand(@NotNull ArrangementMatchCondition condition) {
    myOperands.add(condition);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ArrangementCompositeMatchCondition && myOperands.equals(((ArrangementCompositeMatchCondition)o).myOperands);
  }

  @Override
  public int hashCode() {
    return myOperands.hashCode();
  }
}
