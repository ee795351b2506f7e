package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a linter on a file in the background and shows its problems: in the editor while the linter is enabled
 * (on the fly), and in the results of its inspection (see {@link JSLinterInspection}) otherwise.
 */
public abstract class JSLinterWithInspectionExternalAnnotator<S extends JSLinterState, I extends JSLinterInput<S>>
  extends ExternalAnnotator<I, JSLinterAnnotationResult> {

  /**
   * What a problem of a linter is highlighted as.
   */
  public enum HighlightingGranularity {
    /** the single character the linter points at */
    none,
    /** the PSI element the linter points at */
    element,
    /** the whole line */
    line
  }

  /**
   * True for the editor pass. When false (the batch inspection), the linter runs even while it is
   * disabled (see collectInformation).
   */
  private final boolean myOnTheFly;

  protected JSLinterWithInspectionExternalAnnotator(boolean onTheFly) {
    myOnTheFly = onTheFly;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  @NotNull
  protected abstract JSLinterConfigurable<S> createSettingsConfigurable(@NotNull Project project);

  protected abstract Class<? extends JSLinterConfiguration<S>> getConfigurationClass();

  protected abstract Class<? extends JSLinterInspection> getInspectionClass();

  /**
   * @return the input of a run of the linter on the file with the given text
   */
  @Nullable
  protected abstract I createInfo(@NotNull PsiFile psiFile,
                                  @NotNull VirtualFile virtualFile,
                                  @NotNull String fileContent,
                                  @NotNull S state,
                                  @Nullable EditorColorsScheme colorsScheme);

  /**
   * Whether the linter runs on the file.
   */
  protected boolean acceptPsiFile(@NotNull PsiFile file) {
    return true;
  }

  @Nullable
  public abstract JSLinterAnnotationResult annotate(@NotNull I input);

  @Nullable
  @Override
  public I collectInformation(@NotNull PsiFile file) {
    // Without an editor there is no colors scheme, so createInfo gets null for it.
    return collectInformation(file, null);
  }

  @Nullable
  @Override
  public I collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
    return collectInformation(file, editor);
  }

  @Nullable
  private I collectInformation(@NotNull PsiFile psiFile, @Nullable Editor editor) {
    // PSI, the document and the settings are read here, and this may be called off the event
    // thread, so it runs in a read action.
    return ReadAction.compute(() -> {
      if (!psiFile.isValid()) {
        return null;
      }
      VirtualFile virtualFile = psiFile.getViewProvider().getVirtualFile();
      // Only files that are still valid and lie on the local file system are linted; the others
      // get no input.
      if (!virtualFile.isValid() || !virtualFile.isInLocalFileSystem()) {
        return null;
      }
      Project project = psiFile.getProject();
      ExtendedLinterState<S> extendedState = JSLinterConfiguration.getInstance(project, getConfigurationClass()).getExtendedState();
      // Only the editor pass checks the enabled flag; the batch pass goes on whatever the flag is.
      if (myOnTheFly && !extendedState.isEnabled()) {
        return null;
      }
      if (!acceptPsiFile(psiFile)) {
        return null;
      }
      Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
      // The document's text is used when there is a document, so unsaved edits are linted too;
      // otherwise the PSI text is used.
      String content = document != null ? document.getText() : psiFile.getText();
      EditorColorsScheme colorsScheme = editor != null ? editor.getColorsScheme() : null;
      return createInfo(psiFile, virtualFile, content, extendedState.getState(), colorsScheme);
    });
  }

  @Nullable
  @Override
  public JSLinterAnnotationResult doAnnotate(I collectedInfo) {
    // A null input means the file was skipped, so annotate is never called with null.
    return collectedInfo == null ? null : annotate(collectedInfo);
  }
}
