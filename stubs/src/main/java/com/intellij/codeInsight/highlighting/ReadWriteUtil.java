// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the access kind of a usage through the registered detectors.
 */
public final class ReadWriteUtil {
  private ReadWriteUtil() {
  }

  /**
   * The access of the usage to the primary elements; no detectors are registered here, so it is not known (null).
   */
  @Nullable
  public static ReadWriteAccessDetector.Access getReadWriteAccess(@NotNull PsiElement[] primaryElements, @NotNull PsiElement element) {
    return null;
  }
}
