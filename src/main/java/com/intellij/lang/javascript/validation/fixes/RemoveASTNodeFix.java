package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Removes an element: a modifier, an unused import, an unneeded semicolon. The context tells where
 * the fix applies, the element is what is removed.
 */
public class RemoveASTNodeFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @NotNull private final String myTextKey;
  private final boolean myInvokeOnCurrentElement;

  /**
   * @param invokeOnCurrentElement applied to a problem, remove the element the problem is reported
   *                               on, so that one fix serves all the problems of a kind
   */
  public RemoveASTNodeFix(@NotNull @PropertyKey(resourceBundle = JSBundle.BUNDLE) String textKey,
                          boolean invokeOnCurrentElement,
                          @NotNull PsiElement context,
                          @NotNull PsiElement element) {
    // The context is held as the start element and the element to remove as the end element. Only
    // the end element is deleted.
    super(context, element);
    myTextKey = textKey;
    myInvokeOnCurrentElement = invokeOnCurrentElement;
  }

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message(myTextKey);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // Fixes built with the same text key share a family, which is what lets them be applied
    // together.
    return getText();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement current = descriptor.getPsiElement();
    // With the flag set, each problem deletes its own element instead of the one given at
    // construction. This lets one fix instance serve every problem of its kind. An element that is
    // already gone falls through to the held elements.
    if (myInvokeOnCurrentElement && current != null && current.isValid()) {
      current.delete();
      return;
    }
    super.applyFix(project, descriptor);
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The element may already have been deleted by an earlier fix. In that case nothing happens.
    if (endElement.isValid()) endElement.delete();
  }
}
