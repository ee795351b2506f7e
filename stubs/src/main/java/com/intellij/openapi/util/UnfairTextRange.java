// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

/**
 * A range that may have its start after its end; it is not checked.
 */
public class UnfairTextRange extends TextRange {
  public UnfairTextRange(int startOffset, int endOffset) {
    super(startOffset, endOffset, false);
  }
}
