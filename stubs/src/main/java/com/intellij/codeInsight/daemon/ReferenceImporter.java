// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Imports an unresolved reference at the caret by itself, when that is safe.
 */
public interface ReferenceImporter {
  boolean autoImportReferenceAtCursor(@NotNull Editor editor, @NotNull PsiFile file);
}
