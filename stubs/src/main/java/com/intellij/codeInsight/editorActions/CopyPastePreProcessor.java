// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes text as it is copied from a file or pasted into one.
 */
public interface CopyPastePreProcessor {
  /**
   * The text to put on the clipboard instead, or null to keep it.
   */
  @Nullable
  String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text);

  @NotNull
  String preprocessOnPaste(Project project, PsiFile file, Editor editor, String text, RawText rawText);
}
