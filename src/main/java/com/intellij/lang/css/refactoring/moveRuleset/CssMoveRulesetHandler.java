/*
 * Starts the Move refactoring for CSS rulesets. It accepts only an element whose parent is a
 * ruleset list in a non-injected file. It collects the rulesets covered by the editor selection,
 * widens the selection to show exactly what will move, and opens the target dialog. In unit test
 * mode it skips the dialog and moves straight into a sibling file named testTarget.
 */
package com.intellij.lang.css.refactoring.moveRuleset;

import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssMoveRulesetHandler extends MoveHandlerDelegate {

  @Override
  public boolean tryToMove(PsiElement element,
                           Project project,
                           DataContext dataContext,
                           @Nullable PsiReference reference,
                           Editor editor) {
    PsiElement parent = element.getParent();
    if (!(parent instanceof CssRulesetList)) return false;

    PsiFile containingFile = element.getContainingFile();
    // For a file that is not injected, the range maps to itself. A different length means the file
    // is a fragment inside a host document, which is rejected.
    TextRange textRange = InjectedLanguageManager.getInstance(project).injectedToHost(containingFile, containingFile.getTextRange());
    if (textRange.getLength() != containingFile.getTextLength()) return false; // not supported for injections

    // When start equals end the range is empty, and getElementsToMove takes only the element at
    // the caret.
    TextRange selectionRange = TextRange.create(editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd()); 

    List<PsiElement> elementsToMove = getElementsToMove(element, selectionRange);
    VirtualFile contextFile = containingFile.getVirtualFile();

    if (!elementsToMove.isEmpty() && contextFile != null) {
      // Example: a selection of 10–20 that partly covers rulesets at 5–15 and 18–30 becomes 5–30.
      editor.getSelectionModel().setSelection(
        Math.min(selectionRange.getStartOffset(), elementsToMove.get(0).getTextRange().getStartOffset()), 
        Math.max(selectionRange.getEndOffset(), elementsToMove.get(elementsToMove.size() - 1).getTextRange().getEndOffset())
      );
      // target file is hardcoded in test mode
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        // Picks the first child of the context file's directory named testTarget, with any
        // extension. If none is found or it is not a stylesheet, nothing moves but true is still
        // returned.
        VirtualFile targetVf = ContainerUtil.find(contextFile.getParent().getChildren(), f -> f.getNameWithoutExtension().equals("testTarget"));
        PsiFile psiFile = targetVf != null ? PsiManager.getInstance(project).findFile(targetVf) : null;
        if (psiFile instanceof StylesheetFile) {
          CssMoveRulesetDialog.moveRulesetListChildren(contextFile, ((StylesheetFile)psiFile), elementsToMove, false);
        }
        return true;
      }
      CssMoveRulesetDialog moveDialog = new CssMoveRulesetDialog(project, contextFile, elementsToMove);
      moveDialog.show();
      return true;
    }
    return false;
  }

  /**
   * Without a selection, the result is the caret element unless it is whitespace. With a
   * selection, it walks siblings outward in both directions and stops at the first one that does
   * not strictly intersect. Previous siblings are prepended so the list stays in document order.
   * Strict intersection excludes a sibling that only touches the boundary: with selection 10–20, a
   * sibling at 0–10 is left out.
   */
  private static @NotNull List<PsiElement> getElementsToMove(@NotNull PsiElement elementAtCaret, @NotNull TextRange selectionRange) {
    List<PsiElement> result = new SmartList<>();
    if (selectionRange.isEmpty()) {
      if (!(elementAtCaret instanceof PsiWhiteSpace)) {
        result.add(elementAtCaret);
      }
    }
    else {
      if (elementAtCaret.getTextRange().intersectsStrict(selectionRange) && !(elementAtCaret instanceof PsiWhiteSpace)) {
        result.add(0, elementAtCaret);
      }
      for (PsiElement sibling = elementAtCaret.getPrevSibling(); sibling != null && sibling.getTextRange().intersectsStrict(selectionRange); sibling = sibling.getPrevSibling()) {
        if (!(sibling instanceof PsiWhiteSpace)) {
          result.add(0, sibling);
        }
      }
      for (PsiElement sibling = elementAtCaret.getNextSibling(); sibling != null && sibling.getTextRange().intersectsStrict(selectionRange); sibling = sibling.getNextSibling()) {
        if (!(sibling instanceof PsiWhiteSpace)) {
          result.add(sibling);
        }
      }
    }
    return result;
  }

  @Override
  public boolean supportsLanguage(@NotNull Language language) {
    // Uses an identity check, so this handler claims only the base CSS language, unlike the
    // isKindOf checks in the dialog.
    return language == CSSLanguage.INSTANCE;
  }
}
