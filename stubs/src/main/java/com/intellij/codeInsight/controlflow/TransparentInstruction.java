// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow;

/**
 * An instruction that only marks a place in the flow (e.g. a loop exit); analyses look through it.
 */
public interface TransparentInstruction extends Instruction {
}
