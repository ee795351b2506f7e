/*
 * Adds an extend-selection step for JavaScript for and for-in statements that picks only the text
 * between the statement's parentheses. canSelect filters by node type, and select then finds the
 * opening and closing paren tokens among the statement's direct children and returns the span
 * between them.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptForStatementParensContentSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    ASTNode node = e.getNode();
    IElementType elementType;
    return node != null && ((elementType = node.getElementType()) == JSElementTypes.FOR_STATEMENT ||
                            elementType == JSElementTypes.FOR_IN_STATEMENT);
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    final TextRange elem = e.getTextRange();
    // Statements two characters long or shorter get no range.
    if (elem.getLength() > 2) {
      ASTNode node = e.getNode().findChildByType(JSTokenTypes.LPAR);
      if (node != null) {
        // The search for the closing paren starts at the opening paren, so an earlier closing
        // paren is never paired with it; for "for (k in o)" the range is "k in o".
        ASTNode nextSibling = e.getNode().findChildByType(JSTokenTypes.RPAR, node);

        if (nextSibling != null) {
          return new SmartList<>(new TextRange(node.getTextRange().getEndOffset(), nextSibling.getTextRange().getStartOffset()));
        }
      }
    }

    // Without both parens no range is offered.
    return Collections.emptyList();
  }
}
