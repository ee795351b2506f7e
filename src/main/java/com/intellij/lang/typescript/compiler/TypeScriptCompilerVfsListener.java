/*
 * Collects, after each batch of VFS events, the changed files worth reporting, then does the rest
 * on a pooled thread inside a read action. There, content config files each trigger a clean
 * command for their config id, and the remaining content files are passed to the compiler service
 * in one call.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the TypeScript services of the project about the files changed on disk: the changed files of the content
 * are reloaded (and compiled when the settings ask for it), a changed tsconfig.json makes its project be read
 * again. The files the compiler itself has written are left out.
 */
public class TypeScriptCompilerVfsListener implements BulkFileListener {
  @NotNull private final Project myProject;
  @NotNull private final TypeScriptCompilerSettings mySettings;

  public TypeScriptCompilerVfsListener(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    myProject = project;
    mySettings = settings;
  }

  /**
   * Runs after each batch and does nothing unless the project passes checkProject and the settings
   * use the service.
   */
  @Override
  public void after(@NotNull List<? extends VFileEvent> events) {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject) || !mySettings.useService()) {
      return;
    }
    // A LinkedHashSet drops repeated events for one file within a batch while keeping the order in
    // which files were first seen.
    Set<VirtualFile> changed = new LinkedHashSet<>();
    for (VFileEvent event : events) {
      if (event instanceof VFileDeleteEvent) continue;
      VirtualFile file = event.getFile();
      if (file == null || !file.isValid() || file.isDirectory() || !file.isInLocalFileSystem()) continue;
      // Files marked as generated by the service queue are skipped, so output written through the
      // service is not fed back to it.
      if (file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER) != null) continue;
      changed.add(file);
    }
    if (changed.isEmpty()) {
      return;
    }
    // The changed set is handed to a pooled thread; the read action is needed because the file
    // index and file types are queried there.
    ApplicationManager.getApplication().executeOnPooledThread(() -> ReadAction.run(() -> processChangedFiles(changed)));
  }

  private void processChangedFiles(@NotNull Set<VirtualFile> changed) {
    // The project can be disposed between scheduling and running.
    if (myProject.isDisposed()) {
      return;
    }
    ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(myProject);
    List<VirtualFile> files = new ArrayList<>();
    for (VirtualFile file : changed) {
      // Validity is checked again because a file may have been deleted before the pooled task ran.
      if (!file.isValid() || !index.isInContent(file)) continue;
      if (TypeScriptCompilerConfigUtil.isConfig(file.getFileType())) {
        TypeScriptCompilerService.sendCleanCommand(myProject, new TypeScriptServiceCommandClean(
          TypeScriptCompilerConfigUtil.getConfigIdByConfig(file)));
      }
      else {
        files.add(file);
      }
    }
    // Runs after all clean commands are sent, and is reached even when every file was a config or
    // outside the content, in which case the list is empty.
    TypeScriptCompilerService.processVfsChangesForFiles(myProject, files);
  }
}
