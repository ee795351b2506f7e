// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The highlighting runner with its file status map.
 */
public class DaemonCodeAnalyzerEx extends DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzerEx ourInstance = new DaemonCodeAnalyzerEx();
  private final FileStatusMap myFileStatusMap = new FileStatusMap();

  @NotNull
  public static DaemonCodeAnalyzerEx getInstanceEx(@NotNull Project project) {
    // Gives the same instance for every project, unlike IntelliJ, where each project has its own.
    return ourInstance;
  }

  @NotNull
  public FileStatusMap getFileStatusMap() {
    return myFileStatusMap;
  }
}
