package com.intellij.javascript.debugger;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI helpers of the debugger's views.
 */
public final class JSDebuggerSupportUtils {
  private JSDebuggerSupportUtils() {
  }

  /**
   * The element the reference resolves to; null when it resolves to nothing or is ambiguous (several valid targets).
   */
  @Nullable
  public static PsiElement resolve(@NotNull PsiPolyVariantReference reference) {
    PsiElement result = null;
    for (ResolveResult resolveResult : reference.multiResolve(false)) {
      PsiElement element = resolveResult.getElement();
      // Targets without an element or with an invalid result are skipped, so they don't make the
      // result ambiguous.
      if (element == null || !resolveResult.isValidResult()) {
        continue;
      }
      // The same element reported twice is not ambiguous; only a second, different element is.
      if (result != null && result != element) {
        return null;
      }
      result = element;
    }
    return result;
  }
}
