/*
 * Fixes the input type of the annotator base to the plain JSLinterInput, so subclasses only choose
 * their state type and the linter run.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The external annotator of a linter whose runs take the plain {@link JSLinterInput}.
 */
public abstract class JSLinterExternalAnnotator<S extends JSLinterState> extends JSLinterWithInspectionExternalAnnotator<S, JSLinterInput<S>> {

  /**
   * The flag is passed to the base annotator unchanged.
   */
  protected JSLinterExternalAnnotator(boolean onTheFly) {
    super(onTheFly);
  }

  @NotNull
  @Override
  protected JSLinterInput<S> createInfo(@NotNull PsiFile psiFile,
                                        @NotNull VirtualFile virtualFile,
                                        @NotNull String fileContent,
                                        @NotNull S state,
                                        @Nullable EditorColorsScheme colorsScheme) {
    // The project is not passed in; the input takes it from the PSI file.
    return new JSLinterInput<>(psiFile, virtualFile, fileContent, state, colorsScheme);
  }
}
