// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Takes part in Backspace: told before a character is deleted, and may finish the deletion itself afterwards.
 */
public abstract class BackspaceHandlerDelegate {
  public abstract void beforeCharDeleted(char c, @NotNull PsiFile file, @NotNull Editor editor);

  /**
   * True when the delegate handled what follows the deletion.
   */
  public abstract boolean charDeleted(char c, @NotNull PsiFile file, @NotNull Editor editor);
}
