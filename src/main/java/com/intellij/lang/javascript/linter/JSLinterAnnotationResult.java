/*
 * Carries the output of one linter run to its consumer: the color scheme taken from the input,
 * per-location errors, an optional file-level annotation and the config file used. The static
 * factories cover three shapes: errors only, errors with a file-level annotation, and a file-level
 * annotation alone. empty() returns a result with nothing set.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterAnnotationResult {
  private final @Nullable EditorColorsScheme myColorsScheme;
  /**
   * The factories store a new ArrayList copy of the errors, while the protected constructor keeps
   * the given list as-is, and getErrors returns the stored list itself.
   */
  private final @NotNull List<JSLinterError> myErrors;
  /**
   * Null means there is no file-level annotation; hasFileLevelInfo reports exactly that.
   */
  private final JSLinterFileLevelAnnotation myFileLevelError;
  private final @Nullable VirtualFile myConfigFile;

  protected JSLinterAnnotationResult(@Nullable EditorColorsScheme colorsScheme,
                                     @NotNull List<JSLinterError> errors,
                                     @Nullable JSLinterFileLevelAnnotation fileLevelError,
                                     @Nullable VirtualFile configFile) {
    myColorsScheme = colorsScheme;
    myErrors = errors;
    myFileLevelError = fileLevelError;
    myConfigFile = configFile;
  }

  public @Nullable EditorColorsScheme getColorsScheme() {
    return myColorsScheme;
  }

  public @NotNull List<JSLinterError> getErrors() {
    return myErrors;
  }

  public JSLinterFileLevelAnnotation getFileLevelError() {
    return myFileLevelError;
  }

  public boolean hasFileLevelInfo() {
    return myFileLevelError != null;
  }

  public @Nullable VirtualFile getConfigFile() {
    return myConfigFile;
  }

  /**
   * Errors only; the file-level annotation is left null.
   */
  public static JSLinterAnnotationResult createLinterResult(@NotNull JSLinterInput<?> input,
                                                            @NotNull List<? extends JSLinterError> errors,
                                                            @Nullable VirtualFile configFile) {
    return new JSLinterAnnotationResult(input.getColorsScheme(), new ArrayList<>(errors), null, configFile);
  }

  public static JSLinterAnnotationResult createLinterResult(@NotNull JSLinterInput<?> input,
                                                            @NotNull JSLinterFileLevelAnnotation fileLevelAnnotation,
                                                            @NotNull List<? extends JSLinterError> errors,
                                                            @Nullable VirtualFile configFile) {
    return new JSLinterAnnotationResult(input.getColorsScheme(), new ArrayList<>(errors), fileLevelAnnotation, configFile);
  }

  /**
   * A file-level annotation with an empty error list.
   */
  public static @NotNull JSLinterAnnotationResult create(@NotNull JSLinterInput<?> input,
                                                         @NotNull JSLinterFileLevelAnnotation fileLevelAnnotation,
                                                         @Nullable VirtualFile config) {
    return new JSLinterAnnotationResult(input.getColorsScheme(), Collections.emptyList(), fileLevelAnnotation, config);
  }

  /**
   * No colors scheme, no errors, no file-level annotation and no config file.
   */
  public static @NotNull JSLinterAnnotationResult empty() {
    return new JSLinterAnnotationResult(null, ContainerUtil.emptyList(), null, null);
  }
}
