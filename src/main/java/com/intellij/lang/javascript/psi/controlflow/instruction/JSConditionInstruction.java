package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks the point where a condition is known to have the given value: the start of the branch
 * taken when it is true (or false). When the condition is a constant, the other branch is
 * unreachable.
 */
public class JSConditionInstruction extends DetachedInstructionImpl implements JSInstructionWithReachability {
  /**
   * What is known of the value of a condition without running the code.
   */
  public enum ConditionState {
    CONDITION_ALWAYS_TRUE,
    CONDITION_ALWAYS_FALSE,
    UNKNOWN;

    @NotNull
    public static ConditionState toCondition(boolean value) {
      // Maps a known constant value, so it never gives UNKNOWN.
      return value ? CONDITION_ALWAYS_TRUE : CONDITION_ALWAYS_FALSE;
    }
  }

  private final boolean myValue;
  @NotNull private final ConditionState myState;

  public JSConditionInstruction(@Nullable PsiElement condition, boolean value, @NotNull ConditionState state) {
    // The condition element may be null.
    super(condition);
    myValue = value;
    myState = state;
  }

  /**
   * The value the condition has past this instruction.
   */
  public boolean getValue() {
    return myValue;
  }

  @NotNull
  public ConditionState getState() {
    return myState;
  }

  @Override
  public boolean isReachable() {
    // Unreachable only for a constant condition on the other branch; for example, value false with
    // CONDITION_ALWAYS_TRUE gives false.
    return myState == ConditionState.UNKNOWN || ConditionState.toCondition(myValue) == myState;
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    // The state is printed only when it is known.
    return super.getElementPresentation() + " (condition) " + myValue + (myState == ConditionState.UNKNOWN ? "" : " " + myState);
  }
}
