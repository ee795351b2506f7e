/*
 * A quick fix and intention registered on a duplicate declaration, holding the earlier declaration
 * as its start element. Invoking it moves to that declaration, requesting focus, and changes
 * nothing in the file.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offered on a duplicate declaration: moves the caret to the declaration it duplicates.
 */
public class JSNavigateToAlreadyDeclaredVariableFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public JSNavigateToAlreadyDeclaredVariableFix(@NotNull JSElement alreadyDeclared) {
    // The element passed in is the earlier declaration, not the duplicate where the problem is
    // shown.
    super(alreadyDeclared);
  }

  @Override
  @NotNull
  public String getText() {
    // When the start element is no longer available, the text falls back to the family name.
    final PsiElement element = getStartElement();
    return element != null ? "Navigate to " + new JSNamedElementPresenter(element).describeWithShortName() + " declared before"
                           : getFamilyName();
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return "Navigate to the earlier declaration";
  }

  @Override
  public boolean startInWriteAction() {
    // Navigation does not modify PSI, so no write action is needed.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Elements that are not Navigatable, or cannot navigate at the moment, are silently ignored;
    // true requests focus.
    if (startElement instanceof Navigatable && ((Navigatable)startElement).canNavigate()) {
      ((Navigatable)startElement).navigate(true);
    }
  }
}
