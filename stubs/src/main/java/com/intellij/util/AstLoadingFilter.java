// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Guards against loading syntax trees unexpectedly; the stand-in always allows it.
 */
public final class AstLoadingFilter {
  private AstLoadingFilter() {
  }

  public static <T, E extends Throwable> T forceAllowTreeLoading(@Nullable PsiFile psiFile, @NotNull ThrowableComputable<? extends T, E> computable)
    throws E {
    return computable.compute();
  }
}
