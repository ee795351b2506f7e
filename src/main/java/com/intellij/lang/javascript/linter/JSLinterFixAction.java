/*
 * Runs a linter's automatic fix over the selected JavaScript files or directories, either as an
 * IDE action or as an intention on one file. The inner Helper takes the project and files from the
 * action's data context or from explicit arguments. It decides whether the action is enabled and
 * expands the selected directories into files. actionPerformedImpl asks for confirmation on bulk
 * selections, then saves, makes files writable and commits documents. It then hands the files to
 * the subclass's task, whose completion callback refreshes them in the virtual file system.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.openapi.vfs.newvfs.RefreshSession;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterFixAction extends AnAction {
  
  @NotNull
  private final String myLinterName;

  /**
   * Either value may be null when built from a data context, so enabled() must be checked before
   * the other methods are used.
   */
  private class Helper {
    private final Project myProject;
    private final VirtualFile[] myFiles;

    Helper(DataContext dataContext) {
      myProject = CommonDataKeys.PROJECT.getData(dataContext);
      myFiles = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    }

    Helper(@NotNull Project project, @NotNull VirtualFile[] files) {
      myProject = project;
      myFiles = files;
    }

    /**
     * True only when a project is present, the subclass configuration is enabled, the file array
     * is non-null and at least one selected entry passes the filter. A selection holding only
     * non-JavaScript files or files outside the project disables the action.
     */
    public boolean enabled() {
      if (myProject == null) return false;
      if (!getConfiguration(myProject).isEnabled()) return false;
      if (myFiles == null) return false;
      VirtualFileFilter filter = getFilter(GlobalSearchScope.projectScope(myProject));
      return Arrays.stream(myFiles).anyMatch(filter::accept);
    }

    @NotNull
    private VirtualFileFilter getFilter(GlobalSearchScope projectScope) {
      // Directories pass regardless of type so that the recursive walk descends into them. Entries
      // outside project scope are rejected, which prunes whole directories that lie outside it.
      return file -> projectScope.contains(file) && (file.isDirectory() || isFileAccepted(file));
    }

    public Project getProject() {
      return myProject;
    }

    public VirtualFile[] getFiles() {
      return myFiles;
    }

    /**
     * Walks each selected entry recursively with the same filter and keeps only non-directory
     * files. Selecting a directory with three accepted files and one other file yields three
     * files.
     */
    public Collection<VirtualFile> getFilesFromScope() {
      final ArrayList<VirtualFile> result = new ArrayList<>();
      final GlobalSearchScope projectScope = GlobalSearchScope.projectScope(myProject);
      for (VirtualFile fileOrDir : myFiles) {
        VfsUtilCore.iterateChildrenRecursively(fileOrDir, getFilter(projectScope), file -> {
          if (!file.isDirectory()) result.add(file);
          return true;
        });
      }
      return result;
    }
  }

  public JSLinterFixAction(@NotNull @NonNls String linterName, @Nullable String description, @Nullable Icon icon) {
    super(JSBundle.message("javascript.linter.action.fix.problems.name", linterName), description, icon);
    myLinterName = linterName;
  }

  @NotNull
  protected abstract JSLinterConfiguration getConfiguration(Project project);

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Hides the action as well as disabling it, so it does not appear in menus where it cannot
    // run.
    final boolean enabled = new Helper(e.getDataContext()).enabled();
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Helper helper = new Helper(e.getDataContext());
    actionPerformedImpl(helper);
  }

  private void actionPerformedImpl(@NotNull Helper helper) {
    if (!helper.enabled()) return;
    final VirtualFile[] selected = helper.getFiles();

    // A confirmation dialog appears for two or more selected files, or for a single directory. One
    // plain file, as in the intention path, runs without asking. Cancelling stops before any
    // document is saved.
    if (selected.length > 1 || (selected.length == 1 && selected[0].isDirectory())) {
      final int result =
        Messages.showOkCancelDialog(helper.getProject(),
                                    JSBundle.message("javascript.linter.action.fix.prompt", myLinterName),
                                    getTemplatePresentation().getText(), Messages.getQuestionIcon());
      if (result != Messages.OK) return;
    }

    final Collection<VirtualFile> fromScope = helper.getFilesFromScope();
    if (!preProcess(helper, fromScope)) return;

    // Subclasses that return false from needRefreshFilesAfter get a no-op callback, so nothing is
    // refreshed after the task.
    final Runnable completeCallback = needRefreshFilesAfter() ? getRefershFilesCallback(fromScope) : EmptyRunnable.getInstance();
    final Task task = createTask(helper.getProject(), fromScope, completeCallback);
    // In tests the task runs synchronously on the calling thread with a dummy indicator, so the
    // results are visible as soon as this method returns.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      task.run(new EmptyProgressIndicator());
    } else {
      ProgressManager.getInstance().run(task);
    }
  }

  /**
   * The first save flushes editor changes before the files are checked for writability. If any
   * file stays read-only, the whole run is cancelled. After the commit, documents are saved again
   * so the task starts from the current text.
   */
  private boolean preProcess(@NotNull Helper helper, Collection<VirtualFile> fromScope) {
    FileDocumentManager.getInstance().saveAllDocuments();

    final ReadonlyStatusHandler.OperationStatus operationStatus = ReadonlyStatusHandler.getInstance(helper.getProject()).ensureFilesWritable(fromScope);
    if (operationStatus.hasReadonlyFiles()) return false;
    PsiDocumentManager.getInstance(helper.getProject()).commitAllDocuments();
    FileDocumentManager.getInstance().saveAllDocuments();
    return true;
  }

  /**
   * The split is computed when the callback is built, right after preProcess, not when the task
   * finishes. In unit tests every file is refreshed synchronously and nothing asynchronously.
   */
  protected Runnable getRefershFilesCallback(@NotNull Collection<VirtualFile> filesToProcess) {
    // files modified in the editor are refreshed synchronously, the rest in an async refresh session
    final Collection<VirtualFile> toForceRefresh = ApplicationManager.getApplication().isUnitTestMode()
                                                   ? filesToProcess
                                                   : ContainerUtil.filter(filesToProcess, FileDocumentManager.getInstance()::isFileModified);
    final Collection<VirtualFile> toRefreshAsync = ContainerUtil.subtract(filesToProcess, toForceRefresh);

    return () -> {
      // The session is launched before the synchronous refreshes, so the other files are queued
      // first while the editor-modified ones are refreshed in place.
      final RefreshSession session = RefreshQueue.getInstance().createSession(false, false, null, ModalityState.NON_MODAL);
      session.addAllFiles(toRefreshAsync);
      session.launch();
      for (VirtualFile file : toForceRefresh) {
        VfsImplUtil.forceSyncRefresh(file);
      }
    };
  }

  public IntentionAction asIntentionAction() {
    return new JSLinterFixIntentionAction();
  }

  /**
   * Default accepts only the JavaScript file type; subclasses override this to widen or narrow
   * what the filter and the file walk include.
   */
  protected boolean isFileAccepted(@NotNull VirtualFile file) {
    return JavaScriptSupportLoader.JAVASCRIPT == file.getFileType();
  }

  protected boolean needRefreshFilesAfter() {
    return true;
  }

  protected abstract Task createTask(@NotNull Project project,
                                     @NotNull Collection<VirtualFile> filesToProcess,
                                     @NotNull Runnable callbackOnCompletion);

  /**
   * Wraps the action for a single file in the editor and reuses the same enablement check and run
   * path as the menu action.
   */
  private class JSLinterFixIntentionAction extends BaseIntentionAction implements HighPriorityAction {
      @NotNull
      @Override
      public String getText() {
        return JSBundle.message("javascript.linter.action.fix.problems.file.text", myLinterName);
      }

      @Nls
      @NotNull
      @Override
      public String getFamilyName() {
        // Uses the action's presentation text, made non-null to satisfy the family name contract.
        return StringUtil.notNullize(getTemplatePresentation().getText());
      }

      @Override
      public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // Passes a one-element array, so enablement depends on that one file being accepted and in
        // project scope.
        return file != null && new Helper(project, new VirtualFile[]{file.getVirtualFile()}).enabled();
      }

      @Override
      public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        if (file == null) return;
        // With one non-directory file the confirmation dialog is skipped, and the run goes
        // straight to saving and the task.
        JSLinterFixAction.this.actionPerformedImpl(new Helper(project, new VirtualFile[]{file.getVirtualFile()}));
      }
    }
}
