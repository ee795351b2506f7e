// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter.comments;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Measures the lines of end-of-line comments, to align comments that follow each other.
 */
public class LineCommentLineDataBuilder {
  private final PsiComment myComment;
  private final IElementType myLineCommentType;
  private final CommonCodeStyleSettings mySettings;
  @Nullable private final IElementType myBlockCommentType;

  public LineCommentLineDataBuilder(@NotNull PsiComment comment, @NotNull IElementType lineCommentType,
                                    @NotNull CommonCodeStyleSettings settings, @Nullable IElementType blockCommentType) {
    myComment = comment;
    myLineCommentType = lineCommentType;
    mySettings = settings;
    myBlockCommentType = blockCommentType;
  }

  public static int countLineBreaks(@NotNull ASTNode node) {
    int count = 0;
    CharSequence text = node.getChars();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') count++;
    }
    return count;
  }

  /**
   * Whether the node follows other text on its line (rather than starting the line).
   */
  public boolean isAfterNonEmptyLine(@NotNull ASTNode node) {
    CharSequence text = node.getPsi().getContainingFile().getViewProvider().getContents();
    for (int i = node.getStartOffset() - 1; i >= 0; i--) {
      char c = text.charAt(i);
      if (c == '\n') return false;
      if (c != ' ' && c != '\t') return true;
    }
    return false;
  }

  /**
   * The column where the text of the node's line starts (tabs count as the tab size).
   */
  public int calcBlockLineIndent(@NotNull ASTNode node) {
    CharSequence text = node.getPsi().getContainingFile().getViewProvider().getContents();
    int lineStart = node.getStartOffset();
    while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') lineStart--;
    CommonCodeStyleSettings.IndentOptions indentOptions = mySettings.getIndentOptions();
    int tabSize = indentOptions == null ? 4 : indentOptions.TAB_SIZE;
    int indent = 0;
    for (int i = lineStart; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == ' ') indent++;
      else if (c == '\t') indent = (indent / tabSize + 1) * tabSize;
      else break;
    }
    return indent;
  }
}
