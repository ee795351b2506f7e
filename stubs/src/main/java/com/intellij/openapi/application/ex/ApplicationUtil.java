// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Callable;

public final class ApplicationUtil {
  private ApplicationUtil() {
  }

  /**
   * Runs the computation; a canceled indicator stops it with ProcessCanceledException before it starts and after it ends.
   */
  public static <T> T runWithCheckCanceled(@NotNull Callable<T> callable, @NotNull ProgressIndicator indicator) throws Exception {
    indicator.checkCanceled();
    T result = callable.call();
    indicator.checkCanceled();
    return result;
  }
}
