/*
 * A base class of control-flow callbacks, each an empty method. A subclass overrides only the
 * events it needs (value writes and reads, branching, function bodies, statement ends), and any
 * callback it leaves alone is ignored.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;

import org.jetbrains.annotations.Nullable;

public abstract class JSControlFlowProcessor {
  public void valueWritten(JSElement element, JSExpression rOperand) {
  }

  public void valueRead(JSExpression expression) {

  }

  public void branchingStarted(@Nullable JSElement operator) {
  }

  public void branchingFinished(@Nullable JSElement operator) {
  }

  /**
   * The condition may be null, and the expressions identifying the branch are passed as varargs,
   * so the array can be empty.
   */
  public void branchStarted(@Nullable JSExpression condition, final JSElement branchIndex, JSExpression... branchIds) {
  }

  public void branchFinished(JSElement branchId) {
  }

  public void functionEncountered(final JSFunction function) {
  }

  public void finishStatement(JSElement e) {

  }
}
