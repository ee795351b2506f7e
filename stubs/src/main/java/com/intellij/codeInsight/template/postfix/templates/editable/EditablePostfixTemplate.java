// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A user-defined postfix template: a live template where $EXPR$ stands for the expression it is applied to.
 */
public abstract class EditablePostfixTemplate extends PostfixTemplate {
  public static final String EXPR = "EXPR";

  @NotNull private final TemplateImpl myLiveTemplate;

  protected EditablePostfixTemplate(@NotNull String templateId,
                                    @NotNull String templateName,
                                    @NotNull TemplateImpl liveTemplate,
                                    @NotNull String example,
                                    @NotNull PostfixTemplateProvider provider) {
    super(templateId, templateName, example, provider);
    myLiveTemplate = liveTemplate;
  }

  /**
   * The live template of the template text.
   */
  @NotNull
  public static TemplateImpl createTemplate(@NotNull String templateText) {
    return new TemplateImpl("fakeKey", templateText, "");
  }

  @NotNull
  public TemplateImpl getLiveTemplate() {
    return myLiveTemplate;
  }

  @Override
  public boolean isBuiltin() {
    return false;
  }

  /**
   * The expressions at the place the template may apply to, innermost first.
   */
  @NotNull
  protected abstract List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset);

  @Override
  public boolean isApplicable(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
    return !getExpressions(context, copyDocument, newOffset).isEmpty();
  }

  /**
   * Replaces the first expression with the live template, its $EXPR$ being the expression's text.
   */
  @Override
  public void expand(@NotNull PsiElement context, @NotNull Editor editor) {
    List<PsiElement> expressions = getExpressions(context, editor.getDocument(), editor.getCaretModel().getOffset());
    if (expressions.isEmpty()) {
      return;
    }
    // This stub always takes the first of several expressions. Outside tests, the IDE lets the
    // user choose one from a popup.
    PsiElement expression = expressions.get(0);
    TemplateImpl template = myLiveTemplate.copy();
    template.addVariable(EXPR, new TextExpression(expression.getText()), false);
    TextRange range = expression.getTextRange();
    editor.getDocument().deleteString(range.getStartOffset(), range.getEndOffset());
    editor.getCaretModel().moveToOffset(range.getStartOffset());
    TemplateManager.getInstance(expression.getProject()).startTemplate(editor, template);
  }
}
