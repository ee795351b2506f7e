/*
 * Rewrites a misspelt member reference by rebuilding its text with the suggested name, parsing
 * that text as a new expression and replacing the old reference with it. The qualifier's text is
 * kept as written. The separator between the qualifier and the name is read from the reference's
 * own text, so an optional chain stays one.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces a misspelt property name by the property of the qualifier's type it looks like.
 */
public class FixPropertyNameTypoQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement implements HighPriorityAction {
  /**
   * The name written in place of the misspelt one; it also appears in the text shown for the fix.
   */
  @NotNull private final String myPropertyName;

  public FixPropertyNameTypoQuickFix(@NotNull JSReferenceExpression reference, @NotNull String propertyName) {
    super(reference);
    myPropertyName = propertyName;
  }

  @NotNull
  @Override
  public String getText() {
    return "Change to '" + myPropertyName + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Fix property name";
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final JSReferenceExpression reference = (JSReferenceExpression)startElement;
    final JSExpression qualifier = reference.getQualifier();
    final String separator = qualifier != null && isOptionalChain(reference, qualifier) ? "?." : ".";
    // The qualifier is rebuilt from its text, so "obj.lenght" with "length" becomes "obj.length",
    // and an unqualified "lenght" becomes just "length".
    final String text = qualifier != null ? qualifier.getText() + separator + myPropertyName : myPropertyName;
    reference.replace(JSPsiElementFactory.createJSExpression(text, reference));
  }

  private static boolean isOptionalChain(@NotNull JSReferenceExpression reference, @NotNull JSExpression qualifier) {
    // Offset of the qualifier's end within the reference's text. For "a?.b" with qualifier "a" it
    // is 1, so the rest is "?.b" and the check holds; trimming lets whitespace before the
    // separator pass.
    final int qualifierEnd = qualifier.getTextRange().getEndOffset() - reference.getTextRange().getStartOffset();
    return reference.getText().substring(qualifierEnd).trim().startsWith("?.");
  }
}
