/*
 * Turns on TypeScript checking for an element only when its file is covered by a File Watcher task
 * that carries the tsc output filter, and tells the checker to skip errors.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.tools.FilterInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFileWatcherAnnotatorCheckerProvider extends TypeScriptAnnotatorCheckerProvider {

  @Override
  protected boolean isAvailable(@NotNull PsiElement context) {
    final PsiFile file = context.getContainingFile();
    // Elements without a containing file, or files without a virtual file, are never checked.
    if (file == null) return false;
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return false;
    List<TaskOptions> taskOptions = ProjectTasksOptions.getInstance(context.getProject()).findTasksForFile(virtualFile);
    for (TaskOptions taskOption : taskOptions) {
      for (FilterInfo filterInfo : taskOption.getOutputFilters()) {
        // A task counts only if a filter is both named tsc and uses exactly the pattern from
        // TypeScriptTaskConsumer; a renamed or edited filter turns the check off.
        if ("tsc".equals(filterInfo.getName()) && TypeScriptTaskConsumer.getPattern().equals(filterInfo.getRegExp())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean skipErrors() {
    return true;
  }
}
