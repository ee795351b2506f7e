package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fix offered both as an inspection quick fix and as an editor intention. It acts on the element
 * registered for it ({@link #registerElementRefForFix}), or on the element the problem was reported
 * on when none was registered.
 */
public abstract class FixAndIntentionAction implements LocalQuickFix, IntentionAction {
  private SmartPsiElementPointer<PsiElement> myElementPointer;

  /**
   * Ties the fix to the element, unless it is already tied to one. The pointer is returned so that
   * other fixes of the same problem can share it; a given pointer is reused when it points to the
   * element.
   */
  @NotNull
  public SmartPsiElementPointer<PsiElement> registerElementRefForFix(@NotNull PsiElement element,
                                                                     @Nullable SmartPsiElementPointer<PsiElement> pointer) {
    // A given pointer is reused only when it points to this very element. Otherwise a new one is
    // made.
    if (pointer == null || pointer.getElement() != element) {
      pointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    }
    // The first registration wins; later calls only return the pointer.
    if (myElementPointer == null) {
      myElementPointer = pointer;
    }
    return pointer;
  }

  /**
   * Makes this fix act on the element the other fix is tied to.
   */
  public void sharePointer(@NotNull FixAndIntentionAction action) {
    // Takes the other fix's pointer as it is, even when that is null.
    myElementPointer = action.myElementPointer;
  }

  /**
   * The element the fix is tied to, or null when none is registered or it is gone.
   */
  @Nullable
  protected PsiElement getRegisteredElement() {
    // The pointer yields null once its element is gone.
    return myElementPointer != null ? myElementPointer.getElement() : null;
  }

  @Override
  @NotNull
  public abstract String getName();

  @Override
  @NotNull
  public String getText() {
    return getName();
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = getRegisteredElement();
    // As a quick fix, the reported element is used when none is registered.
    if (element == null) element = descriptor.getPsiElement();
    if (element == null || !element.isValid()) return;
    final PsiFile file = element.getContainingFile();
    // The editor is passed only when it shows this file.
    applyFix(project, element, file, findEditor(project, file));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    final PsiElement element = getRegisteredElement();
    // As an intention there is no fallback: the fix needs a registered, valid element.
    if (element == null || !element.isValid()) return false;
    return isAvailable(project, element, editor, file);
  }

  /**
   * Whether the fix applies to its element; by default it always does.
   */
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    final PsiElement element = getRegisteredElement();
    if (element == null || !element.isValid()) return;
    applyFix(project, element, file != null ? file : element.getContainingFile(), editor);
  }

  /**
   * Applies the fix to the element; the editor is null when the fix runs without one.
   */
  protected abstract void applyFix(Project project, PsiElement psiElement, PsiFile file, @Nullable Editor editor);

  /**
   * The editor showing the file, when one is open.
   */
  @Nullable
  private static Editor findEditor(@NotNull Project project, @Nullable PsiFile file) {
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    // Without a file, the selected editor is returned as it is.
    if (editor == null || file == null) return editor;
    // An editor showing another document gives null, so the fix then runs without an editor.
    return PsiDocumentManager.getInstance(project).getDocument(file) == editor.getDocument() ? editor : null;
  }
}
