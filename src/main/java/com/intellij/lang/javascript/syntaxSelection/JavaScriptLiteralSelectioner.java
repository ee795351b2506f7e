/*
 * Offers an extend-selection step for string, array and object literals that drops the first and
 * last character, leaving just the contents. canSelect admits the four node types, and select
 * trims the element's range by one character at each end.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptLiteralSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    ASTNode node = e.getNode();
    IElementType elementType;
    return node != null && ((elementType = node.getElementType()) == JSTokenTypes.STRING_LITERAL ||
    elementType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL || elementType == JSElementTypes.ARRAY_LITERAL_EXPRESSION ||
    elementType == JSElementTypes.OBJECT_LITERAL_EXPRESSION);
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    final TextRange elem = e.getTextRange();

    // Elements shorter than three characters, such as '' or [], are skipped. When the element's
    // parent is a JSLiteralExpression, it is trimmed only if its text is a quoted string.
    if (elem.getLength() > 2 && (!(e.getParent() instanceof JSLiteralExpression) || StringUtil.isQuotedString(e.getText()))) {
      // For example, 'abc' spanning offsets 10 to 15 yields the range 11 to 14, the text abc.
      return new SmartList<>(new TextRange(elem.getStartOffset() + 1, elem.getEndOffset() - 1));
    }

    return Collections.emptyList();
  }
}
