// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the highlighting pass of a file open in an editor (null: no pass).
 */
public interface TextEditorHighlightingPassFactory {
  @Nullable
  TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor);
}
