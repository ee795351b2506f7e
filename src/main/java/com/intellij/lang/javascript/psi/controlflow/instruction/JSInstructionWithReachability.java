package com.intellij.lang.javascript.psi.controlflow.instruction;

/**
 * An instruction that may be known never to run, e.g. the branch of a condition whose value is a
 * constant.
 */
public interface JSInstructionWithReachability {
  /**
   * False when the instruction is known never to run; callers may then skip it.
   */
  boolean isReachable();
}
