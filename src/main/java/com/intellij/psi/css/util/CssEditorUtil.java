package com.intellij.psi.css.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Small editor helpers of the CSS completion handlers.
 */
public final class CssEditorUtil {
  private CssEditorUtil() {
  }

  /**
   * The first offset from the given one that is not a space, a tab or a line break.
   */
  public static int skipWhiteSpaces(@NotNull Editor editor, int offset) {
    CharSequence text = editor.getDocument().getCharsSequence();
    // Stops at the document end, so the result never exceeds the text length.
    while (offset < text.length() && Character.isWhitespace(text.charAt(offset))) {
      offset++;
    }
    return offset;
  }

  /**
   * Moves the caret over the character when it is already there, types it otherwise.
   */
  public static void typeOrMove(@NotNull Editor editor, char c) {
    int offset = editor.getCaretModel().getOffset();
    CharSequence text = editor.getDocument().getCharsSequence();
    // Typing ')' in front of an existing ')' steps over it instead of doubling it.
    if (offset < text.length() && text.charAt(offset) == c) {
      editor.getCaretModel().moveToOffset(offset + 1);
    }
    else {
      // At the end of the document there is no character to step over, so it is typed.
      EditorModificationUtil.insertStringAtCaret(editor, String.valueOf(c));
    }
  }
}
