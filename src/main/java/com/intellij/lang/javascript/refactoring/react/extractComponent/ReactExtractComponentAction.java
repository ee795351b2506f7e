/*
 * Registers Extract Component as an editor-only refactoring action for three JSX-capable
 * languages. Both the availability check and the execution go through one shared handler instance.
 * That handler decides from the editor and the file alone whether the current selection can be
 * extracted.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.actions.BaseRefactoringAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduce refactoring action that extracts the selected JSX into a new React component.
 */
public class ReactExtractComponentAction extends BaseRefactoringAction {
  /**
   * One instance serves both isAvailableOnElementInEditorAndFile and getHandler, so the checking
   * object is the same one that runs.
   */
  private final ReactExtractComponentHandler myHandler = new ReactExtractComponentHandler();

  public ReactExtractComponentAction() {
    getTemplatePresentation().setText(ReactExtractComponentHandler.REFACTORING_TITLE);
  }

  @Override
  protected boolean isAvailableInEditorOnly() {
    // The action is offered only where an editor is present, not on elements picked elsewhere.
    return true;
  }

  @Override
  protected boolean isEnabledOnElements(@NotNull PsiElement[] elements) {
    // the JSX to extract is taken from the editor's selection, never from chosen elements
    return false;
  }

  @Override
  protected boolean isAvailableOnElementInEditorAndFile(@NotNull PsiElement element, @NotNull Editor editor, @NotNull PsiFile file,
                                                        @NotNull DataContext context) {
    // The element and the data context are ignored, and the decision rests with the handler.
    return myHandler.isAvailable(editor, file);
  }

  @Override
  protected boolean isAvailableForLanguage(Language language) {
    // The comparison is by identity, so only these three language objects pass and every other
    // language is rejected.
    return language == JavaScriptSupportLoader.JSX_HARMONY
           || language == JavaScriptSupportLoader.TYPESCRIPT_JSX
           || language == JavaScriptSupportLoader.FLOW_JS;
  }

  @Nullable
  @Override
  protected RefactoringActionHandler getHandler(@NotNull DataContext dataContext) {
    return myHandler;
  }
}
