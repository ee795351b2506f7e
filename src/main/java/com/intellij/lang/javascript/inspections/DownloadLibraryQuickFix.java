/*
 * Offers a quick fix that reads the flagged element's text as a library URL, downloads that file
 * and registers it as a global scripting library. applyFix passes the URL to download. In
 * unit-test mode download fetches the file synchronously; otherwise it runs a cancellable
 * background task that retries for as long as the user accepts the error dialog. On success,
 * addLibrary moves the work to the event thread. There doAddLibrary refreshes the file into the
 * VFS, asks which roots to map, and either creates the library or adds the file to an existing
 * global one. Every JSDownloadManager it creates receives myTestRoot.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSExternalLibraryDocBundle;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.net.IOExceptionDialog;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryTable;
import com.intellij.webcore.libraries.ui.ModuleScopeSelectionDialog;
import com.intellij.webcore.libraries.ui.ModuleScopeSelectionView;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadLibraryQuickFix implements LocalQuickFix {
  private static final Logger LOG = Logger.getInstance(JSUnresolvedLibraryURLInspection.class);

  /**
   * Root passed to every JSDownloadManager this fix creates; it stays null unless setTestRoot is
   * called before download.
   */
  private String myTestRoot;

  public void setTestRoot(String testRoot) {
    myTestRoot = testRoot;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.library.download.fix");
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps applyFix out of a write action, so it can start a background download
    // and show dialogs; write access is taken only around the VFS refresh and the library table
    // edits.
    return false;
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    final PsiElement attrValue = descriptor.getPsiElement();
    if (attrValue != null) {
      // Quotes around the attribute text are stripped first, so a value written as "lib.js" with
      // its quotes yields lib.js as the URL.
      final String location = StringUtil.unquoteString(attrValue.getText());
      // The editor may be null; it is used only to place the success balloon at the caret.
      final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      final PsiFile psiFile = attrValue.getContainingFile();
      download(editor, project, psiFile != null ? psiFile.getVirtualFile() : null, location);
    }
  }

  public void download(@Nullable final Editor editor, @NotNull Project project, @Nullable VirtualFile referencingFile, @NotNull String libraryFileUrl) {
    // In tests the download runs on the calling thread with no retry dialog, and a null or empty
    // result path means nothing is added.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      JSDownloadManager downloadManager = new JSDownloadManager(myTestRoot);
      String downloadedLibraryFilePath = downloadManager.download(libraryFileUrl, "");
      if (StringUtil.isNotEmpty(downloadedLibraryFilePath)) {
        addLibrary(project, referencingFile, libraryFileUrl, downloadedLibraryFilePath);
      }
      return;
    }

    Task.Backgroundable task = new Task.Backgroundable(project, "Downloading Library", true, PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        JSDownloadManager downloadManager = new JSDownloadManager(myTestRoot);
        downloadManager.setProgressIndicator(indicator);
        JSDownloadManager.JSDownloadException lastException = null;
        String downloadedLibraryFilePath = null;
        boolean tryAgain = true;
        // The loop repeats the download while the manager reports an exception and the user picks
        // retry; if the user declines, lastException stays non-null and the loop exits.
        while (tryAgain) {
          downloadedLibraryFilePath = downloadManager.download(libraryFileUrl, "");
          lastException = downloadManager.getLastException();
          if (lastException == null) {
            break;
          }
          String reason = lastException.getReason();
          // The URL is prefixed only when the reason lacks it, e.g. reason "Connection refused"
          // becomes "Failed to download <url>. Connection refused", while a reason already naming
          // the URL is shown unchanged.
          String message = !reason.contains(libraryFileUrl) ? ("Failed to download " + libraryFileUrl + ". " + reason) : reason;
          tryAgain = IOExceptionDialog.showErrorDialog("Download Error", message);
        }

        // Reaching here with an exception means the user gave up retrying, so the failure is only
        // logged and no library is added.
        if (lastException != null) {
          LOG.info(lastException);
        }
        else {
          // The path is asserted non-null because the manager reported no exception for this
          // attempt.
          addLibrary(project, referencingFile, libraryFileUrl, ObjectUtils.assertNotNull(downloadedLibraryFilePath));
          if (editor != null) {
            // run executes on a background thread, so the balloon is posted to the event thread.
            ApplicationManager.getApplication().invokeLater(() -> showStatus(project, editor, "Successfully downloaded " + downloadManager.getActualSource(), MessageType.INFO));
          }
        }
      }
    };

    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, new BackgroundableProcessIndicator(task));
  }

  /**
   * Shows the message in a balloon 20 pixels below the caret; registering it with the project
   * disposes it when the project closes.
   */
  private static void showStatus(Project project, final Editor editor, final String message, final MessageType messageType) {
    final Component component = editor.getComponent();
    final Balloon balloon =
      JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null)
        .createBalloon();

    Point p = editor.logicalPositionToXY(editor.getCaretModel().getLogicalPosition());
    p.translate(0, 20);
    final RelativePoint point = new RelativePoint(component, p);

    balloon.show(point, Balloon.Position.below);
    Disposer.register(project, balloon);
  }

  private static void addLibrary(@NotNull final Project project,
                                 @Nullable final VirtualFile referencingFile,
                                 @NotNull final String libraryFileUrl,
                                 @NotNull final String downloadedLibraryFilePath) {

    // doAddLibrary may show a modal dialog and takes write actions, so it is deferred to the event
    // thread even when called from the background task; the project's disposed condition drops the
    // call if the project closes first.
    ApplicationManager.getApplication().invokeLater(() -> doAddLibrary(project, referencingFile, libraryFileUrl, downloadedLibraryFilePath),
                                                    project.getDisposed());
  }

  private static void doAddLibrary(@NotNull Project project,
                                   @Nullable VirtualFile referencingFile,
                                   @NotNull String libraryFileUrl,
                                   @NotNull String downloadedLibraryFilePath) {
    File libFile = new File(downloadedLibraryFilePath);
    assert libFile.exists() : "Library file does not exist at " + downloadedLibraryFilePath;
    // The refresh runs in a write action so that the file just written to disk becomes visible in
    // the VFS before it is used as a library source.
    final VirtualFile librarySourceFile = WriteAction.compute(() -> LocalFileSystem.getInstance().refreshAndFindFileByIoFile(libFile));
    if (librarySourceFile == null || !librarySourceFile.exists()) {
      LOG.error("Library file not found: " + downloadedLibraryFilePath + ", file = " + libraryFileUrl);
      return;
    }

    final String libraryName = JSLibraryUtil.getLibName(libraryFileUrl);
    final List<VirtualFile> roots = getRootsToAssociateWith(project, referencingFile, libraryName);
    // A null root list means the user cancelled the scope dialog, so nothing is changed.
    if (roots == null) {
      return;
    }

    WriteAction.run(() -> {
      final ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
      final LibraryTable libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);
      // The global table is searched by the name derived from the URL: a missing name creates a
      // new library, and an existing one gets the file added.
      Library library = libTable.getLibraryByName(libraryName);
      if (library == null) {
        final String libUrl = VfsUtilCore.pathToUrl(libFile.getAbsolutePath());
        String docUrl = null;
        // try to detect framework
        final ScriptingFrameworkDescriptor framework = JSProjectUtil.detectFramework(libUrl);
        // A documentation URL is attached only when a framework is detected and the doc bundle has
        // a key for its name and version; otherwise the library gets an empty doc array.
        if (framework != null) {
          final String key = JSExternalLibraryDocBundle.getBaseKey(framework.getFrameworkName(), framework.getFrameworkVersion());
          if (key != null) {
            docUrl = JSExternalLibraryDocBundle.getBaseUrl(key);
          }
        }

        // The new library has the downloaded file as its only source, no compiled files, and
        // global level.
        final ScriptingLibraryModel model = libraryManager.createLibrary(libraryName,
                                                                         new VirtualFile[]{librarySourceFile},
                                                                         VirtualFile.EMPTY_ARRAY,
                                                                         docUrl == null ? ArrayUtilRt.EMPTY_STRING_ARRAY : new String[]{docUrl},
                                                                         ScriptingLibraryModel.LibraryLevel.GLOBAL,
                                                                         false);
        model.setFrameworkDescriptor(framework);
        final ScriptingLibraryMappings mappings = libraryManager.getLibraryMappings();
        // In unit-test mode the list holds a single null root, so that null is what gets
        // associated.
        for (VirtualFile root : roots) {
          mappings.associate(root, libraryName);
        }
        // The new library and its mappings take effect only once changes are committed.
        libraryManager.commitChanges();
      } else {
        ScriptingLibraryTable libraryTable = libraryManager.getScriptingLibraryTable();
        ScriptingLibraryModel model = libraryTable.getModel(library);
        // An existing library is extended only if its model is global; mappings are not touched in
        // this branch.
        if (model != null && model.getLibraryLevel() == ScriptingLibraryModel.LibraryLevel.GLOBAL) {
          Set<VirtualFile> sources = model.getSourceFiles();
          // Copying into a HashSet means downloading the same file again leaves the source set
          // unchanged.
          Set<VirtualFile> result =  new HashSet<>(sources);
          result.add(librarySourceFile);
          model.setSourceFiles(VfsUtilCore.toVirtualFileArray(result));
          libraryManager.commitChanges();
        }
      }
    });
  }

  @Nullable
  private static List<VirtualFile> getRootsToAssociateWith(@NotNull Project project,
                                                 @Nullable VirtualFile referencingFile,
                                                 @NotNull String libraryName) {
    // Tests skip the UI and get one null root.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return Collections.singletonList(null);
    }

    final ModuleScopeSelectionView view = new ModuleScopeSelectionView(project, referencingFile, true, false);
    // When the view is set to associate with the project, its scope is returned without showing
    // the dialog; otherwise a cancelled dialog returns null.
    if (view.isAssociateWithProjectView()) {
      return view.getLibraryScope();
    }
    final ModuleScopeSelectionDialog dialog = new ModuleScopeSelectionDialog(project, libraryName, view);
    return dialog.showAndGet() ? dialog.getView().getLibraryScope() : null;
  }
}
