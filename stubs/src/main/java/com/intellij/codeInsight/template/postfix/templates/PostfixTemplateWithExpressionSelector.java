// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A postfix template over an expression found by its selector; with several expressions, the first (innermost) is taken.
 */
public abstract class PostfixTemplateWithExpressionSelector extends PostfixTemplate {
  @NotNull private final PostfixTemplateExpressionSelector mySelector;

  protected PostfixTemplateWithExpressionSelector(@Nullable String id,
                                                  @NotNull String name,
                                                  @NotNull String example,
                                                  @NotNull PostfixTemplateExpressionSelector selector,
                                                  @Nullable PostfixTemplateProvider provider) {
    super(id, name, example, provider);
    mySelector = selector;
  }

  protected PostfixTemplateWithExpressionSelector(@NotNull String name,
                                                  @NotNull String example,
                                                  @NotNull PostfixTemplateExpressionSelector selector) {
    this(null, name, example, selector, null);
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
    return mySelector.hasExpression(context, copyDocument, newOffset);
  }

  @Override
  public void expand(@NotNull PsiElement context, @NotNull Editor editor) {
    List<PsiElement> expressions = mySelector.getExpressions(context, editor.getDocument(), editor.getCaretModel().getOffset());
    // This stub does nothing when no expression is found and takes the first of several; the IDE
    // shows an error hint for none and lets the user choose among several.
    if (!expressions.isEmpty()) {
      expandForChooseExpression(expressions.get(0), editor);
    }
  }

  protected abstract void expandForChooseExpression(@NotNull PsiElement expression, @NotNull Editor editor);
}
