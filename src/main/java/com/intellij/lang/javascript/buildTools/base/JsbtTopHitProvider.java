/*
 * Supplies Search Everywhere top hits when a project is active. It walks every registered
 * build-tool service and each of its buildfiles, and offers a run action for each task whose name
 * matches the typed pattern. Only buildfiles whose structure is already cached are searched, so
 * nothing is parsed while the user types.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.ide.SearchTopHitProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JsbtTopHitProvider implements SearchTopHitProvider {

  /**
   * Compared case-insensitively, so "Run " or "RUN " also counts as the prefix.
   */
  private static final String PATTERN_PREFIX = "run ";

  @Override
  public void consumeTopHits(@NotNull String pattern, @NotNull Consumer<Object> collector, @Nullable Project activeProject) {
    if (activeProject != null) {
      for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
        JsbtFileManager fileManager = service.getFileManager(activeProject);
        for (VirtualFile buildfile : fileManager.getBuildfiles()) {
          // Null when the structure has not been cached yet; such files simply contribute no hits.
          JsbtFileStructure structure = fileManager.getCachedStructure(buildfile);
          if (structure != null) {
            for (String taskName : structure.getTaskNames()) {
              consumeTaskName(activeProject, service, structure, taskName, pattern, collector);
            }
          }
        }
      }
    }
  }

  private static void consumeTaskName(@NotNull Project project,
                                      @NotNull JsbtService service,
                                      @NotNull JsbtFileStructure structure,
                                      @NotNull String taskName,
                                      @NotNull String pattern,
                                      @NotNull Consumer<Object> collector) {
    if (match(pattern, taskName)) {
      // Each matching task becomes its own action that runs a set containing just that task.
      collector.accept(new JsbtTaskRunAction(project, service, new JsbtTaskSet(structure, Collections.singletonList(taskName))));
    }
  }

  /**
   * With the prefix, the rest of the pattern is matched case-insensitively: "run bu" matches
   * "build" and "Bundle", and a bare "run " matches every task. Otherwise, or when that fails, the
   * whole pattern must be a case-sensitive prefix of the name, so "bu" matches "build" but "Bu"
   * does not.
   */
  private static boolean match(@NotNull String pattern, @NotNull String taskName) {
    if (StringUtil.startsWithIgnoreCase(pattern, PATTERN_PREFIX)) {
      String subPattern = pattern.substring(PATTERN_PREFIX.length());
      if (StringUtil.startsWithIgnoreCase(taskName, subPattern)) {
        return true;
      }
    }
    return StringUtil.startsWith(taskName, pattern);
  }
}
