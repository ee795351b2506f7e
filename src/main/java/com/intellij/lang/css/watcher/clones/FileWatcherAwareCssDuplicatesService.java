/*
 * Tells the CSS duplicates inspection to skip any file that the file-watcher task utilities report
 * as generated.
 */
package com.intellij.lang.css.watcher.clones;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.psi.css.inspections.clones.CssDuplicatesService;

import org.jetbrains.annotations.NotNull;

public class FileWatcherAwareCssDuplicatesService implements CssDuplicatesService {
  @Override
  public boolean skipDuplicatesAnalysis(@NotNull VirtualFile file) {
    return TaskUtils.isGenerated(file);
  }
}
