// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.problems;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the problems reported for files.
 */
public class WolfTheProblemSolver {
  private static final WolfTheProblemSolver ourInstance = new WolfTheProblemSolver();
  private final Map<VirtualFile, List<Problem>> myProblems = new ConcurrentHashMap<>();

  @NotNull
  public static WolfTheProblemSolver getInstance(@NotNull Project project) {
    // Every project gets the same shared instance here, unlike the IDE, which keeps one per
    // project.
    return ourInstance;
  }

  public void reportProblems(@NotNull VirtualFile file, @NotNull Collection<? extends Problem> problems) {
    if (problems.isEmpty()) {
      myProblems.remove(file);
    }
    else {
      myProblems.put(file, new ArrayList<>(problems));
    }
  }

  public void clearProblems(@NotNull VirtualFile file) {
    myProblems.remove(file);
  }
}
