// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * Pairs the angle brackets of generics while typing. This works on the document text: a '<' counts as generic when it
 * follows a dot or a name that starts with an upper-case letter (or follows a dot itself).
 */
public final class TypedHandlerUtil {
  private TypedHandlerUtil() {
  }

  public static boolean isAfterClassLikeIdentifierOrDot(int offset,
                                                        @NotNull Editor editor,
                                                        @NotNull IElementType dot,
                                                        @NotNull IElementType identifier,
                                                        boolean allowAfterDot) {
    // The dot and identifier types go unused here; the IDE reads highlighter tokens instead.
    CharSequence text = editor.getDocument().getCharsSequence();
    int i = Math.min(offset, text.length()) - 1;
    if (i < 0) {
      return false;
    }
    if (text.charAt(i) == '.') {
      return allowAfterDot;
    }
    int end = i;
    while (i >= 0 && Character.isJavaIdentifierPart(text.charAt(i))) {
      i--;
    }
    if (i == end) {
      return false;
    }
    return Character.isUpperCase(text.charAt(i + 1)) || i >= 0 && text.charAt(i) == '.';
  }

  /**
   * After a '<' was typed, adds its '>' at the caret.
   */
  public static void handleAfterGenericLT(@NotNull Editor editor, @NotNull IElementType lt, @NotNull IElementType gt, @NotNull TokenSet invalidInsideReference) {
    // Always inserts here; the IDE first checks the settings and whether the brackets already
    // balance.
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, ">");
  }

  /**
   * When a '>' is typed just before a '>', moves over it instead and returns true.
   */
  public static boolean handleGenericGT(@NotNull Editor editor, @NotNull IElementType lt, @NotNull IElementType gt, @NotNull TokenSet invalidInsideReference) {
    int offset = editor.getCaretModel().getOffset();
    CharSequence text = editor.getDocument().getCharsSequence();
    if (offset < text.length() && text.charAt(offset) == '>') {
      editor.getCaretModel().moveToOffset(offset + 1);
      return true;
    }
    return false;
  }

  /**
   * After a '<' was deleted, deletes the '>' at the offset that was paired with it.
   */
  public static void handleGenericLTDeletion(@NotNull Editor editor,
                                             int offset,
                                             @NotNull IElementType lt,
                                             @NotNull IElementType gt,
                                             @NotNull TokenSet invalidInsideReference) {
    Document document = editor.getDocument();
    if (offset < document.getTextLength() && document.getCharsSequence().charAt(offset) == '>') {
      document.deleteString(offset, offset + 1);
    }
  }
}
