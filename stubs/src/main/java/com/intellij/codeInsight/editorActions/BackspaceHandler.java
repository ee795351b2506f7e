// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

/**
 * Backspace in the editor.
 */
public final class BackspaceHandler {
  private BackspaceHandler() {
  }

  /**
   * The closing bracket of an opening one, or 0 for other characters.
   */
  public static char getRightChar(char c) {
    switch (c) {
      case '(':
        return ')';
      case '[':
        return ']';
      case '{':
        return '}';
      case '<':
        return '>';
      default:
        return 0;
    }
  }
}
