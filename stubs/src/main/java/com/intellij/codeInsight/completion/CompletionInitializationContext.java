// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * What a contributor may look at before completion starts.
 */
public class CompletionInitializationContext {
  /**
   * The text put at the caret in the copy of the file that completion runs on.
   */
  public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";

  private final Editor myEditor;
  private final PsiFile myFile;
  private final CompletionType myCompletionType;

  public CompletionInitializationContext(@NotNull Editor editor, @NotNull PsiFile file, @NotNull CompletionType completionType) {
    myEditor = editor;
    myFile = file;
    myCompletionType = completionType;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }

  @NotNull
  public Project getProject() {
    return myFile.getProject();
  }
}
