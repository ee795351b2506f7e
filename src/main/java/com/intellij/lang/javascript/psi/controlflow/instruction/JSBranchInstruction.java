/*
 * Detached control flow node for one outcome of a branch in an if, conditional, logical or loop
 * construct. It pairs the outcome it follows with the known state of the condition. It reports
 * itself unreachable when that state is known and differs from the outcome.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBranchInstruction extends DetachedInstructionImpl implements JSInstructionWithReachability {
  @NotNull
  private final BranchOwner myKind;
  @NotNull
  private final JSConditionInstruction.ConditionState myState;
  /**
   * Which outcome of the condition this branch follows, checked against the known state.
   */
  private final boolean myCondition;

  public enum BranchOwner {
    IF, CONDITIONAL_EXPRESSION, LOGICAL_EXPRESSION, FOR, WHILE, DO_WHILE;
  }

  public JSBranchInstruction(@Nullable PsiElement element,
                             @NotNull BranchOwner kind,
                             final boolean condition,
                             @NotNull JSConditionInstruction.ConditionState state) {
    super(element);
    myKind = kind;
    myCondition = condition;
    myState = state;
  }

 @Override
  public boolean isReachable() {
    if (myState == JSConditionInstruction.ConditionState.UNKNOWN) {
      return true;
    }

    // A known state rules out the other outcome: a state equal to toCondition(true) keeps the true
    // branch reachable and makes the false branch unreachable.
    final JSConditionInstruction.ConditionState condition = JSConditionInstruction.ConditionState.toCondition(myCondition);
    return condition == myState;
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    // The state is added only when known, so UNKNOWN branches print just their kind and outcome.
    return super.getElementPresentation() + " " + myKind + " (branch) " +
           myCondition + (myState == JSConditionInstruction.ConditionState.UNKNOWN ? "" : " " + myState);
  }
}
