// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A postfix template given as template text, where $expr$ stands for the expression it is applied to.
 */
public abstract class StringBasedPostfixTemplate extends PostfixTemplateWithExpressionSelector {
  protected StringBasedPostfixTemplate(@NotNull String name, @NotNull String example, @NotNull PostfixTemplateExpressionSelector selector) {
    super(name, example, selector);
  }

  @Nullable
  public abstract String getTemplateString(@NotNull PsiElement element);

  /**
   * Adds the variables of the template; by default $expr$, the text of the expression.
   */
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    template.addVariable("expr", new TextExpression(element.getText()), false);
  }

  /**
   * The element whose text the template replaces; by default the expression.
   */
  protected PsiElement getElementToRemove(PsiElement expr) {
    return expr;
  }

  @Override
  protected final void expandForChooseExpression(@NotNull PsiElement expr, @NotNull Editor editor) {
    String templateString = getTemplateString(expr);
    if (templateString == null) {
      return;
    }
    Project project = expr.getProject();
    Template template = TemplateManager.getInstance(project).createTemplate("", "", templateString);
    setVariables(template, expr);
    PsiElement elementToRemove = getElementToRemove(expr);
    TextRange range = elementToRemove.getTextRange();
    Document document = editor.getDocument();
    document.deleteString(range.getStartOffset(), range.getEndOffset());
    editor.getCaretModel().moveToOffset(range.getStartOffset());
    TemplateManager.getInstance(project).startTemplate(editor, template);
  }
}
