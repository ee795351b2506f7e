// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the access kind of a usage through the registered detectors.
 */
public final class ReadWriteUtil {
  private static final ExtensionPointName<ReadWriteAccessDetector> EP_NAME = ExtensionPointName.create("com.intellij.readWriteAccessDetector");

  private ReadWriteUtil() {
  }

  /**
   * The access of the usage to the primary elements, as told by the first registered detector that knows the first
   * of them; null when none does.
   */
  @Nullable
  public static ReadWriteAccessDetector.Access getReadWriteAccess(@NotNull PsiElement[] primaryElements, @NotNull PsiElement element) {
    if (primaryElements.length == 0) return null;
    for (ReadWriteAccessDetector detector : EP_NAME.getExtensionList()) {
      if (!detector.isReadWriteAccessible(primaryElements[0])) continue;
      PsiReference reference = element.getReference();
      return reference != null ? detector.getReferenceAccess(primaryElements[0], reference) : detector.getExpressionAccess(element);
    }
    return null;
  }
}
