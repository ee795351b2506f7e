// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Commenter;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

/**
 * Picks the commenter for a line of a file that mixes languages.
 */
public interface MultipleLangCommentProvider {
  @Nullable
  Commenter getLineCommenter(PsiFile file, Editor editor, Language lineStartLanguage, Language lineEndLanguage);

  boolean canProcess(PsiFile file, FileViewProvider viewProvider);
}
