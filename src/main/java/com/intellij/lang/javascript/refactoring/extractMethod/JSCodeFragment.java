/*
 * Describes code selected for extraction: either a list of statements, or an expression with an
 * optional text range. When an expression is set, it takes priority for both the context element
 * and the text range; otherwise the statements are used.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSCodeFragment {
  @NotNull
  private final List<PsiElement> myStatementElements;
  @Nullable
  private final Pair<JSExpression, TextRange> myExpression;

  JSCodeFragment(@Nullable final List<PsiElement> statementElements, @Nullable Pair<JSExpression, TextRange> expression) {
    // A null list becomes empty, so getStatementElements never returns null. With no expression
    // and no statements, getContextElement's assertion and getTextRange's get(0) throw.
    myStatementElements = ContainerUtil.notNullize(statementElements);
    myExpression = expression;
  }

  @NotNull
  public List<PsiElement> getStatementElements() {
    return myStatementElements;
  }

  @Nullable
  public Pair<JSExpression, TextRange> getExpression() {
    return myExpression;
  }

  @NotNull
  public PsiElement getContextElement() {
    if (myExpression != null) {
      return myExpression.first;
    }
    final PsiElement statement = ContainerUtil.getFirstItem(myStatementElements);
    assert statement != null;
    return statement;
  }

  @NotNull
  public TextRange getTextRange() {
    if (myExpression != null) {
      // The stored range may cover only part of the expression; without it, the expression's full
      // range is used.
      if (myExpression.second != null) {
        return myExpression.second;
      }
      return myExpression.first.getTextRange();
    }
    // Spans from the first statement's start to the last one's end; for example, statements at
    // 10–20 and 25–40 give 10–40.
    return new TextRange(
      myStatementElements.get(0).getTextRange().getStartOffset(),
      myStatementElements.get(myStatementElements.size() - 1).getTextRange().getEndOffset()
    );
  }
}
