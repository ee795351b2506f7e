// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * More tails.
 */
public final class TailTypeEx {
  /**
   * Adds "()" and puts the caret between the parentheses.
   */
  public static final TailType SMART_LPARENTH = new TailType() {
    @Override
    public int processTail(@NotNull Editor editor, int tailOffset) {
      int offset = insertText(editor, tailOffset, "()");
      editor.getCaretModel().moveToOffset(offset - 1);
      return offset - 1;
    }

    @Override
    public String toString() {
      return "SMART_LPARENTH";
    }
  };

  private TailTypeEx() {
  }
}
