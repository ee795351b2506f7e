// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The language injections of a project, by injection support id.
 */
public class Configuration {
  private final Map<String, List<BaseInjection>> myInjections = new LinkedHashMap<>();

  /**
   * When the project has no Configuration service, this stub returns a new, unshared instance, so
   * injections stored in it are lost. The real method returns the project's registered service.
   */
  @NotNull
  public static Configuration getProjectInstance(@NotNull Project project) {
    Configuration configuration = project.getService(Configuration.class);
    return configuration != null ? configuration : new Configuration();
  }

  @NotNull
  public synchronized List<BaseInjection> getInjections(@NotNull String injectorId) {
    List<BaseInjection> injections = myInjections.get(injectorId);
    return injections == null ? new ArrayList<>() : new ArrayList<>(injections);
  }

  /**
   * Replaces injections (undoably, in the host) and deletes the PSI elements that held the removed ones.
   */
  public void replaceInjectionsWithUndo(@NotNull Project project,
                                        @Nullable PsiFile hostFile,
                                        @NotNull List<? extends BaseInjection> newInjections,
                                        @NotNull List<? extends BaseInjection> originalInjections,
                                        @NotNull Collection<? extends PsiElement> psiElementsToRemove) {
    // This stub edits the map directly, with no undoable command and no change notification,
    // unlike the real method, which records the replacement so it can be undone.
    synchronized (this) {
      for (BaseInjection injection : originalInjections) {
        List<BaseInjection> list = myInjections.get(injection.getSupportId());
        if (list != null) {
          list.remove(injection);
        }
      }
      for (BaseInjection injection : newInjections) {
        myInjections.computeIfAbsent(injection.getSupportId(), id -> new ArrayList<>()).add(injection);
      }
    }
    for (PsiElement element : psiElementsToRemove) {
      if (element != null && element.isValid()) {
        element.delete();
      }
    }
  }
}
