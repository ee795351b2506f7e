// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * What is added after an inserted completion item.
 */
public abstract class TailType {
  public static final TailType NONE = new TailType() {
    @Override
    public int processTail(@NotNull Editor editor, int tailOffset) {
      return tailOffset;
    }

    @Override
    public String toString() {
      return "NONE";
    }
  };
  public static final TailType COMMA = new CharTailType(',');
  public static final TailType DOT = new CharTailType('.');

  /**
   * Adds the tail at the offset and returns the offset after it.
   */
  public abstract int processTail(@NotNull Editor editor, int tailOffset);

  /**
   * Inserts the text at the offset and moves the caret after it; returns the offset after the text.
   */
  protected static int insertText(@NotNull Editor editor, int tailOffset, @NotNull String text) {
    Document document = editor.getDocument();
    document.insertString(tailOffset, text);
    int offset = tailOffset + text.length();
    editor.getCaretModel().moveToOffset(offset);
    return offset;
  }

  private static final class CharTailType extends TailType {
    private final char myChar;

    private CharTailType(char c) {
      myChar = c;
    }

    @Override
    public int processTail(@NotNull Editor editor, int tailOffset) {
      // The IDE steps over a matching character already there; this stub always inserts one.
      return insertText(editor, tailOffset, String.valueOf(myChar));
    }

    @Override
    public String toString() {
      return "CharTailType('" + myChar + "')";
    }
  }
}
