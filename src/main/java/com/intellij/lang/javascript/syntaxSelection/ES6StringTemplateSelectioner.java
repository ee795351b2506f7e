/*
 * Supplies extend-selection steps for template literals and tagged templates, from outermost to
 * innermost. These are the enclosing tagged template, the template itself, its inside without the
 * delimiters, then each `${...}` substitution in order.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UnfairTextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ES6StringTemplateSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof JSStringTemplateExpression || e instanceof ES6TaggedTemplateExpression;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = new ArrayList<>();
    if (e.getParent() instanceof ES6TaggedTemplateExpression) {
      result.add(e.getParent().getTextRange());
    }
    if (e instanceof ES6TaggedTemplateExpression) {
      result.add(e.getTextRange());
      // From here on, e is the tagged template's literal part, or null when it has none.
      e = ((ES6TaggedTemplateExpression)e).getTemplateExpression();
    }

    // With no template expression, only the tagged-template ranges gathered so far are returned.
    if (e == null) return result;

    TextRange stringRange = e.getTextRange();
    result.add(stringRange);
    // One character is trimmed at each end, the backticks. UnfairTextRange allows a start past the
    // end, which happens for text shorter than two characters.
    result.add(new UnfairTextRange(stringRange.getStartOffset() + 1, stringRange.getEndOffset() - 1));
    ASTNode lBracket = null;
    ASTNode rBracket = null;
    lBracket = e.getNode().findChildByType(JSTokenTypes.DOLLAR);
    rBracket = e.getNode().findChildByType(JSTokenTypes.RBRACE);
    while (lBracket != null && rBracket != null) {
      result.add(new UnfairTextRange(lBracket.getTextRange().getStartOffset(), rBracket.getTextRange().getEndOffset()));

      // Each next DOLLAR is searched from the previous RBRACE, and each next RBRACE from that
      // DOLLAR. So `a${x}b${y}` yields `${x}` then `${y}`, and the loop ends when either token is
      // missing.
      lBracket = e.getNode().findChildByType(JSTokenTypes.DOLLAR, rBracket);
      rBracket = e.getNode().findChildByType(JSTokenTypes.RBRACE, lBracket);
    }
    return result;
  }
}
