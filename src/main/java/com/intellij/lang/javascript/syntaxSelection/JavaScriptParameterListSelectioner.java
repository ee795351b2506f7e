/*
 * Selects the contents between the parentheses of a JavaScript argument list or of any
 * parameter-list type, leaving out the parens themselves.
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

public class JavaScriptParameterListSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    ASTNode node = e.getNode();
    IElementType type;
    return node != null && ((type = node.getElementType()) == JSElementTypes.ARGUMENT_LIST || JSElementTypes.PARAMETER_LISTS.contains(type));
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    // Both parens are looked up as direct children, and the first match of each type is used.
    ASTNode leftElem = e.getNode().findChildByType(JSTokenTypes.LPAR);
    ASTNode rightElem = e.getNode().findChildByType(JSTokenTypes.RPAR);

    // For "(a, b)" starting at offset 20 the range is 21 to 25. An empty "()" gives a zero-length
    // range at 21, and a missing paren gives no range.
    return leftElem != null && rightElem != null
           ? new SmartList<>(new TextRange(leftElem.getTextRange().getEndOffset(), rightElem.getStartOffset()))
           : Collections.emptyList();
  }
}
