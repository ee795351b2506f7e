// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when an element that is no longer valid is used.
 */
public class PsiInvalidElementAccessException extends RuntimeException {
  public PsiInvalidElementAccessException(@Nullable PsiElement element) {
    this(element, (String)null);
  }

  public PsiInvalidElementAccessException(@Nullable PsiElement element, @Nullable @NonNls String message) {
    super(element == null ? message : element.getClass().getName() + (message == null ? "" : ": " + message));
  }

  public PsiInvalidElementAccessException(@Nullable PsiElement element, @Nullable Throwable cause) {
    super(element == null ? null : element.getClass().getName(), cause);
  }
}
