/*
 * Adds one extend-selection step for an ES6 property with a computed name: the bracketed name,
 * brackets included.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Example:
 * var a = {[alert("gotcha]," + (new Date().getHours() == 1 ? "now!" : "later..")) + "]": 42};
 */
public class ES6ComputedPropertyNameSelectioner extends ExtendWordSelectionHandlerBase {

  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof ES6Property && ((ES6Property)e).getComputedPropertyName() != null;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    // Only direct child tokens of the property are searched. Brackets nested in the name's
    // expression, like those inside the strings of the example above, are therefore not matched.
    // If either bracket is missing, no range is offered.
    ASTNode lBracket = e.getNode().findChildByType(JSTokenTypes.LBRACKET);
    ASTNode rBracket = e.getNode().findChildByType(JSTokenTypes.RBRACKET);
    if (lBracket != null && rBracket != null) {
      return Collections.singletonList(new TextRange(lBracket.getTextRange().getStartOffset(), rBracket.getTextRange().getEndOffset()));
    }
    return Collections.emptyList();
  }
}
