package com.intellij.lang.javascript.linter;

/**
 * The settings of a linter, without whether it is enabled (that is the state of its inspection, see
 * {@link ExtendedLinterState}). States are immutable and compared by value.
 */
public interface JSLinterState {
}
