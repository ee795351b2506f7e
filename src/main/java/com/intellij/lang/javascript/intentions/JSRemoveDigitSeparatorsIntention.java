/*
 * Strips every underscore digit separator from the numeric literal under the caret, turning
 * 1_000_000 into 1000000. isAvailable admits only a caret token whose parent is a numeric literal
 * containing an underscore. invoke relies on that check having passed: it rebuilds the literal
 * from the stripped text and swaps it in.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSRemoveDigitSeparatorsIntention extends JavaScriptIntention {

  public JSRemoveDigitSeparatorsIntention() {
    // The label is fixed at construction because it does not depend on the literal.
    setText(JSBundle.message("js.remove.digit.separators"));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }

    PsiElement parent = element.getParent();
    // Only the direct parent of the caret token is examined, so the caret has to be on the
    // literal's own token.
    boolean available = parent instanceof JSLiteralExpression && ((JSLiteralExpression)parent).isNumericLiteral();
    if (!available) return false;

    String text = parent.getText();

    return text.indexOf('_') != -1;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiElement parent = element.getParent();

    assert parent instanceof JSLiteralExpression;

    String text = parent.getText();

    // The old literal is replaced by a freshly parsed expression built in its context, not edited
    // in place.
    JSLiteralExpression result = transform(text, parent);
    ((JSLiteralExpression)parent).replace(result);
  }

  private static JSLiteralExpression transform(String text, PsiElement element) {
    // replaceAll takes a regex, but an underscore has no special meaning there, so each underscore
    // is removed as a plain character.
    String resultString = text.replaceAll("_", "");
    return JSPsiElementFactory.createJSExpression(resultString, element, JSLiteralExpression.class);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.remove.digit.separators");
  }
}
