package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * The package of a linter cannot be found; the annotation tells the user so and offers to fix it.
 */
public class JSLinterNpmPackageDoesNotExistsException extends IOException {
  @NotNull private final JSLinterFileLevelAnnotation myAnnotation;

  public JSLinterNpmPackageDoesNotExistsException(@NotNull JSLinterFileLevelAnnotation annotation) {
    // The exception's message is the annotation's message, so code that only reads getMessage()
    // shows the same text as the annotation.
    super(annotation.getMessage());
    myAnnotation = annotation;
  }

  @NotNull
  public JSLinterFileLevelAnnotation getAnnotation() {
    return myAnnotation;
  }
}
