// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.move;

/**
 * Told when a move refactoring is done.
 */
public interface MoveCallback {
  void refactoringCompleted();
}
