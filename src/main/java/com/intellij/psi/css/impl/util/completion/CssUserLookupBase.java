package com.intellij.psi.css.impl.util.completion;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A completion item that stands for a value the user types, such as a length: choosing it starts a
 * template with the value to fill in, wrapped in the item's prefix and suffix ("counter(" and ")").
 */
public abstract class CssUserLookupBase extends LookupElement {
  /**
   * Variables added by subclasses need other names, since template variables of one name share
   * their value.
   */
  @NonNls private static final String VALUE_VARIABLE = "value";

  @NotNull private final String myPresentableText;

  protected CssUserLookupBase(@NotNull String presentableText) {
    myPresentableText = presentableText;
  }

  @NotNull
  @Override
  public String getLookupString() {
    // Typing is matched against the presentable word ("length"), not against the value inserted.
    return myPresentableText;
  }

  /**
   * The text written after the value, such as "%".
   */
  @NotNull
  public String getSuffix() {
    return "";
  }

  /**
   * The text written before the value, such as "url(".
   */
  @NotNull
  protected String getPrefix() {
    return "";
  }

  /**
   * What the value starts as.
   */
  @NotNull
  protected String getDefaultValue() {
    return "0";
  }

  /**
   * Adds variables after the value, such as a choice of units.
   */
  protected void addAdditionalVariablesAfter(final Template template) {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    Document document = context.getDocument();
    // The typed lookup string is removed first, so the word itself never stays in the text and the
    // template starts where the item was chosen.
    document.deleteString(context.getStartOffset(), context.getTailOffset());
    context.getEditor().getCaretModel().moveToOffset(context.getStartOffset());

    // The empty key and group make a one-off template that is not kept anywhere.
    Template template = TemplateManager.getInstance(context.getProject()).createTemplate("", "");
    template.addTextSegment(getPrefix());
    Expression value = new ConstantNode(getDefaultValue());
    // The same expression gives the value and its default, and always stopping there puts the
    // caret on the value.
    template.addVariable(VALUE_VARIABLE, value, value, true);
    // The order is prefix, value, extra variables, suffix, so a subclass's variables land between
    // the value and the suffix.
    addAdditionalVariablesAfter(template);
    template.addTextSegment(getSuffix());
    TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), template);
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(myPresentableText);
    presentation.setItemTextBold(false);
    // This shows "url(...)" for an address, and just "..." when there is no prefix or suffix.
    presentation.setTypeText(getPrefix() + "..." + getSuffix());
  }

  @Override
  public String toString() {
    return myPresentableText;
  }
}
