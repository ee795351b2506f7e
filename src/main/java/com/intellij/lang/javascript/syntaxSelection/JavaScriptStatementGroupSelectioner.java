/*
 * Selects the whole lines inside a block statement or class body, from the line after the opening
 * brace through the newline before the closing brace. canSelect admits blocks and any
 * JSClassElementType node, and select works on the editor text around the two brace tokens.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.types.JSClassElementType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.text.CharArrayUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptStatementGroupSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    ASTNode node = e.getNode();
    IElementType type;
    return node != null && ((type = node.getElementType()) == JSElementTypes.BLOCK_STATEMENT || type instanceof JSClassElementType);
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    final ASTNode leftBrace = e.getNode().findChildByType(JSTokenTypes.LBRACE);
    final ASTNode rightBrace = e.getNode().findChildByType(JSTokenTypes.RBRACE);

    if (leftBrace != null && rightBrace != null) {
      // Moves to the end of the opening brace's line, then past consecutive newline characters, so
      // start lands at the next line that is not empty.
      int start = CharArrayUtil.shiftForwardUntil(editorText, leftBrace.getTextRange().getEndOffset(), "\n");
      start = CharArrayUtil.shiftForward(editorText, start, "\n");
      // End lands on the newline just before the closing brace's line.
      final int end = CharArrayUtil.shiftBackwardUntil(editorText, rightBrace.getTextRange().getStartOffset(), "\n");

      // A body that shares a line with a brace leaves end at or before start, and nothing is
      // offered. For "{\n  a();\n}" at offset 0, start is 2 and end is 8, so the range 2 to 9 is "
      // a();" plus its newline.
      if (end > start) {
        return new SmartList<>(new TextRange(start,end+1));
      }
    }

    return Collections.emptyList();
  }
}
