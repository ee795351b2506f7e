/*
 * Shared base for the two template literal newline conversions. isAvailable finds the template
 * around the caret, scans its STRING_TEMPLATE_PART tokens for real and escaped newlines, and
 * leaves the decision to the subclass's isAcceptable. invoke rebuilds the template's full text,
 * passing only string parts through the subclass's replaceStringPart and copying every other child
 * verbatim, then parses that text and replaces the old template with it.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSStringTemplateConvertVisibilityOfLineSeparatorsIntention extends JavaScriptIntention implements ES6CoolRefactoring {

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // The element's dialect must support string templates, otherwise the intention is never
    // offered.
    if (super.isAvailable(project, editor, element) && DialectDetector.hasFeature(element, JSLanguageFeature.STRING_TEMPLATES)) {
      final JSStringTemplateExpression template = getStringTemplate(element);
      if (template == null) return false;

      boolean foundStringParts = false;
      boolean hasNewlines = false;
      boolean hasEscapedNewLines = false;
      for (ASTNode node : template.getNode().getChildren(TokenSet.ANY)) {
        if (node.getElementType() == JSTokenTypes.STRING_TEMPLATE_PART) {
          foundStringParts = true;
          final String text = node.getText();

          hasNewlines |= hasNewline(text);
          hasEscapedNewLines |= hasEscapedNewline(text);

          // Both flags are accumulated over every string part, and once both are set no later part
          // can change them, so scanning stops.
          if (hasNewlines && hasEscapedNewLines) {
            break;
          }
        }
      }

      // A template with no string-part tokens is never offered, whatever the subclass accepts.
      return (foundStringParts && isAcceptable(hasNewlines, hasEscapedNewLines));
    }

    return false;
  }

  protected abstract boolean isAcceptable(final boolean hasNewlines, final boolean hasEscapedNewLines);

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSStringTemplateExpression template = getStringTemplate(element);
    if (template != null) {
      String text = replaceAllTemplateParts(template);
      // The rebuilt text is parsed with the old template as context and swapped in with a single
      // replace.
      final JSExpression expression = JSPsiElementFactory.createJSExpression(text, template);
      template.replace(expression);
    }
  }

  @NotNull
  protected abstract String replaceStringPart(@NotNull final String part);

  private String replaceAllTemplateParts(@NotNull final JSStringTemplateExpression template) {
    final StringBuilder result = new StringBuilder();

    for (ASTNode node : template.getNode().getChildren(TokenSet.ANY)) {
      if (node.getElementType() == JSTokenTypes.STRING_TEMPLATE_PART) {
        result.append(replaceStringPart(node.getText()));
      } else {
        result.append(node.getText());
      }
    }

    return result.toString();
  }

  private static boolean hasNewline(@Nullable final String text) {
    return text != null && StringUtil.containsChar(text, '\n');
  }

  private static boolean hasEscapedNewline(@Nullable final String text) {
    return text != null && text.contains("\\n");
  }

  @Nullable
  private static JSStringTemplateExpression getStringTemplate(@NotNull final PsiElement element) {
    // The caret element itself may be the template; otherwise the nearest enclosing template is
    // used, and null means there is none.
    return (element instanceof JSStringTemplateExpression)? (JSStringTemplateExpression)element :
      (PsiTreeUtil.getParentOfType(element, JSStringTemplateExpression.class));
  }
}
