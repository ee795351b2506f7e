// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;

/**
 * The stand-in never indexes in the background, so it is always "smart".
 */
public class DumbService {
  private static final DumbService INSTANCE = new DumbService();

  @NotNull
  public static DumbService getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public static boolean isDumb(@NotNull Project project) {
    return getInstance(project).isDumb();
  }

  public boolean isDumb() {
    return false;
  }

  public void runWhenSmart(@NotNull Runnable runnable) {
    runnable.run();
  }

  public <T> T runReadActionInSmartMode(@NotNull Computable<T> computable) {
    return ApplicationManager.getApplication().runReadAction(computable);
  }

  public void runReadActionInSmartMode(@NotNull Runnable runnable) {
    ApplicationManager.getApplication().runReadAction(runnable);
  }
}
