/*
 * Keeps the exclude manager's list of JavaScript, JSX, source map and declaration files that sit
 * next to TypeScript sources with the same base name. At startup, if the manager says the project
 * is not yet processed, a non-blocking read action waits for indexing and scans every .ts and .tsx
 * file in project scope for such siblings. On the UI thread the result replaces the manager's
 * files, the version is bumped and, if anything was found, a project update is submitted. A VFS
 * listener also adds newly created files of these kinds that have a TypeScript sibling and
 * schedules an update.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public class TypeScriptGeneratedFilesStartupActivity implements StartupActivity {
  /**
   * Suffixes that mark generated output; the write-access extension reuses this array.
   */
  public static final String[] JS_AND_DTS_EXTENSIONS = new String[]{".js.map", ".js", ".jsx", ".d.ts"};

  public void runActivity(@NotNull Project project) {
    TypeScriptExcludeManager generatedFilesManager = TypeScriptExcludeManager.getInstance(project);
    if (generatedFilesManager == null) {
      return;
    }

    // The full scan depends on the manager's processed flag, but the listener below is registered
    // either way.
    if (!generatedFilesManager.isProjectProcessed()) {
      addPlainJavaScriptAndDeclarationFilesToExclude(project, generatedFilesManager);
    }

    // Exclude newly created files generated from TypeScript sources.
    project.getMessageBus().connect(project).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      // Runs after each batch of VFS events; the setting is read again for every batch, so turning
      // it on or off takes effect without re-subscribing.
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        if (!generatedFilesManager.isExcludeGeneratedFiles()) {
          return;
        }
        // Created lazily so that a batch with no matching file allocates nothing and triggers no
        // update.
        Collection<VirtualFile> excludedFiles = null;
        for (VFileEvent event : events) {
          // Only creations are handled; renames, moves and content changes are ignored.
          if (!(event instanceof VFileCreateEvent)) {
            continue;
          }

          VirtualFile candidate = event.getFile();
          if (shouldExcludeFile(candidate)) {
            if (excludedFiles == null) {
              excludedFiles = ContainerUtil.newSmartList();
            }
            excludedFiles.add(candidate);
          }
        }

        if (excludedFiles != null) {
          generatedFilesManager.addFiles(excludedFiles);
          // The update is deferred to the UI thread and then run through the transaction guard.
          ApplicationManager.getApplication().invokeLater(() -> updateProject(project, generatedFilesManager));
        }
      }
    });
  }

  private static void updateProject(@NotNull Project project, TypeScriptExcludeManager generatedFilesManager) {
    // Runs the manager's updateProject as a submitted transaction instead of directly.
    TransactionGuard.submitTransaction(project, generatedFilesManager::updateProject);
  }

  private static void addPlainJavaScriptAndDeclarationFilesToExclude(@NotNull Project project,
                                                                     TypeScriptExcludeManager generatedFilesManager) {
    // When the setting is off, the empty list still reaches processFiles, which clears the stored
    // files and bumps the version but skips the update.
    ThrowableComputable<List<VirtualFile>, RuntimeException> action = () -> {
      if (!generatedFilesManager.isExcludeGeneratedFiles()) {
        return Collections.emptyList();
      }

      ApplicationManager.getApplication().assertReadAccessAllowed();
      ArrayList<VirtualFile> toExcludeFiles = new ArrayList<>();

      // The callback always returns true, so iteration covers every file and never stops early.
      FileTypeIndex.processFiles(TypeScriptFileType.INSTANCE, file -> {
        return addFileToExclude(toExcludeFiles, file);
      }, GlobalSearchScope.projectScope(project));

      FileTypeIndex.processFiles(TypeScriptJSXFileType.INSTANCE, file -> {
        return addFileToExclude(toExcludeFiles, file);
      }, GlobalSearchScope.projectScope(project));

      return toExcludeFiles;
    };

    // inSmartMode delays the computation until indexes are ready; the checkCanceled calls in
    // addFileToExclude let a cancelled run stop quickly.
    ReadAction.nonBlocking((Callable<List<VirtualFile>>)action::compute)
      .inSmartMode(project)
      .finishOnUiThread(ModalityState.defaultModalityState(), el -> processFiles(project, generatedFilesManager, el))
      .submit(NonUrgentExecutor.getInstance());
  }

  private static void processFiles(@NotNull Project project,
                                   @NotNull TypeScriptExcludeManager generatedFilesManager,
                                   @NotNull List<VirtualFile> toExcludeFiles) {
    // Replaces the stored list as a whole with the scan result rather than merging into it.
    generatedFilesManager.setFiles(toExcludeFiles);
    generatedFilesManager.updateVersion();

    if (!toExcludeFiles.isEmpty()) {
      Logger.getInstance(TypeScriptGeneratedFilesStartupActivity.class).info("Exclude " + toExcludeFiles.size() + " generated js files");
      updateProject(project, generatedFilesManager);
    }
  }

  /**
   * Example: a new "app.js" yields the extension ".js" and the base "app"; it is excluded if the
   * same directory holds "app" plus any extension in TYPESCRIPT_EXTENSIONS_WITHOUT_DTS. A null
   * file, an unmatched suffix or a missing parent gives false.
   */
  private static boolean shouldExcludeFile(VirtualFile candidateToExclude) {
    if (candidateToExclude == null) {
      return false;
    }

    CharSequence name = candidateToExclude.getNameSequence();
    String jsExtension = JSFileReference.findExtension(name, JS_AND_DTS_EXTENSIONS);
    if (jsExtension == null) {
      return false;
    }
    CharSequence jsFileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(name, jsExtension);
    VirtualFile directory = candidateToExclude.getParent();
    if (directory == null) {
      return false;
    }

    for (String ext : TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS) {
      VirtualFile child = directory.findChild(jsFileNameWithoutExtension + ext);
      if (child != null) {
        return true;
      }
    }
    return false;
  }

  private static boolean addFileToExclude(ArrayList<VirtualFile> toExcludeFiles, VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    ProgressManager.checkCanceled();

    CharSequence fileName = file.getNameSequence();
    String extension = JSFileReference.findExtension(fileName, TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    // A name without a TypeScript extension, or a declaration file itself, adds nothing, but true
    // keeps the index scan going.
    if (StringUtil.isEmpty(extension) || ".d.ts".equals(extension)) {
      return true;
    }
    // put a file to exclude
    VirtualFile directory = file.getParent();
    // Example: "main.ts" gives "main", and main.js.map, main.js, main.jsx and main.d.ts are each
    // added if they exist in the same directory.
    CharSequence tsFileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(fileName, extension);

    // A name that is only the extension gives an empty base, and no siblings are looked up for it.
    if (!StringUtil.isEmpty(tsFileNameWithoutExtension)) {
      for (String dtsExtension : JS_AND_DTS_EXTENSIONS) {
        VirtualFile candidate = directory.findChild(tsFileNameWithoutExtension + dtsExtension);
        if (candidate != null) {
          toExcludeFiles.add(candidate);
        }
      }
    }
    return true;
  }
}
