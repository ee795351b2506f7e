/*
 * Declares the do-while loop as a loop statement that owns a condition.
 */
package com.intellij.lang.javascript.psi;

public interface JSDoWhileStatement extends JSLoopStatement, JSConditionOwner {
}
