/*
 * Provides an editor action that compiles only the TypeScript file currently selected in the
 * editor, plugging into the hooks of the shared compile action. `update` shows the action only
 * when exactly one TypeScript file is selected and uses that file's path as the menu text.
 * Compiling without a config captures the selected files right away and hands them to `runCompile`
 * inside the returned task. Errors go to the tool window as an immutable snapshot.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileCurrentFileAction extends TypeScriptCompileAction {
  /**
   * Project fixed at construction; `update` checks this project, not the event's, for disposal and
   * indexing.
   */
  private final Project myProject;

  public TypeScriptCompileCurrentFileAction(Project project) {
    super(JSBundle.message("typescript.compiler.action.compile.current"), null, null);
    myProject = project;
  }

  @Override
  protected VirtualFile[] getFiles(Project project, DataContext dataContext) {
    // May return zero or several files; `update` enables the action only when there is exactly
    // one.
    return FileEditorManager.getInstance(project).getSelectedFiles();
  }

  @Override
  protected void logErrors(@NotNull JSLanguageServiceToolWindowManager manager, @NotNull Collection<? extends JSAnnotationError> infos) {
    // Copies `infos` into a new list before wrapping it, so later changes to the caller's
    // collection do not change what was logged.
    manager.logCurrentErrors(ContainerUtil.immutableList(new ArrayList<>(infos)), true);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Returns without touching the presentation, so it keeps whatever state it had while indexing
    // or after disposal.
    if (myProject.isDisposed() || DumbService.isDumb(myProject)) {
      return;
    }
    VirtualFile[] files = getFiles(myProject, e.getDataContext());
    // Two split editors with TypeScript files give length 2, so the action is hidden; one `.ts`
    // file enables it.
    if (files.length == 1 && TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(files[0].getFileType())) {
      e.getPresentation().setText(files[0].getPath());
      e.getPresentation().setEnabledAndVisible(true);
    }
    else {
      e.getPresentation().setEnabledAndVisible(false);
    }
  }

  @Nullable
  @Override
  protected VirtualFile getConfigFile(@Nullable DataContext context) {
    return getTypeScriptConfigVirtualFile(context);
  }

  @NotNull
  @Override
  protected Consumer<ProgressIndicator> compileWithoutConfig(@NotNull Project project, @Nullable DataContext context) {
    // Files are read now, before the task runs, so changing the selection later does not change
    // what gets compiled.
    VirtualFile[] files = getFiles(project, context);
    return indicator -> runCompile(project, indicator, files);
  }

  @Override
  protected boolean canUseOnlyConfigs(@NotNull Project project, TypeScriptCompilerSettings settings) {
    // Always false for this action, whatever the settings hold.
    return false;
  }
}
