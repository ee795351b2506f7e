// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One highlighting pass over a document: collects its information, then applies it to the editor.
 */
public abstract class TextEditorHighlightingPass {
  @NotNull protected final Project myProject;
  @Nullable protected final Document myDocument;

  /**
   * runIntentionPassAfter is dropped here; the IDE keeps it for the intention pass.
   */
  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document, boolean runIntentionPassAfter) {
    myProject = project;
    myDocument = document;
  }

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document) {
    this(project, document, true);
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  /**
   * The id the pass registry gives this pass; none is given here.
   */
  public int getId() {
    return 0;
  }

  @Nullable
  public EditorColorsScheme getColorsScheme() {
    return null;
  }
}
