/*
 * Gives consecutive end-of-line comments a shared alignment so that they line up in one column.
 * Each call compares the comment with the last one handled, stored in myLastProcessed and
 * myBlockIndent, so comments must be passed in document order.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.PsiComment;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.webcore.formatter.comments.LineCommentLineDataBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineCommentAlignmentFactory implements ASTNodeBasedAlignmentFactory {
  @Nullable private ASTNode myLastProcessed;
  private int myBlockIndent;
  @Nullable private Alignment myCurrAlignment;

  private final CommonCodeStyleSettings mySettings;

  public LineCommentAlignmentFactory(@NotNull CommonCodeStyleSettings settings) {
    // -1 cannot match a computed indent, so the first comment always starts a group.
    myBlockIndent = -1;
    mySettings = settings;
  }

  @Override
  @Nullable
  public Alignment getAlignment(@NotNull final ASTNode commentNode) {
    assert commentNode.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT;
    LineCommentLineDataBuilder lineDataBuilder = new LineCommentLineDataBuilder((PsiComment)commentNode.getPsi(), JSTokenTypes.END_OF_LINE_COMMENT, mySettings, null);

    // The comment joins the group only if its previous sibling is whitespace with exactly one line
    // break, the node before that is the last processed comment, and its block line indent
    // matches.
    if (myLastProcessed != null) {
      ASTNode prevNode = commentNode.getTreePrev();
      if (prevNode != null && prevNode.getElementType() == JSTokenTypes.WHITE_SPACE &&
          LineCommentLineDataBuilder.countLineBreaks(prevNode) == 1 &&
          lineDataBuilder.calcBlockLineIndent(commentNode) == myBlockIndent) {
        prevNode = prevNode.getTreePrev();
        if (prevNode == myLastProcessed) {
          myLastProcessed = commentNode;
          return myCurrAlignment;
        }
      }
    }

    myBlockIndent = lineDataBuilder.calcBlockLineIndent(commentNode);
    // A new group gets an alignment only when the comment follows code on its line; otherwise the
    // group's comments all get null.
    myCurrAlignment = lineDataBuilder.isAfterNonEmptyLine(commentNode) ? Alignment.createAlignment() : null;
    myLastProcessed = commentNode;

    return myCurrAlignment;
  }
}
