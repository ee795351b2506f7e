/*
 * Turns every visible subdirectory of the global types directory, one downloaded typings package
 * each, into a single synthetic project library, and has the platform watch that directory for
 * changes. The nested creator downloads the files of a package on a background thread into a new
 * subdirectory, refreshes the file system so the directory is seen, and then requests a roots
 * change on the dispatch thread. After that change the library can be built again and pick up the
 * new directory through getTypesRoots. The callback runs only after a download that succeeded, and
 * only while the project is still open.
 */
package com.intellij.lang.javascript.library.download;

import com.intellij.lang.javascript.library.JSSyntheticLibraryProvider;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.io.HttpRequests;
import com.intellij.webcore.libraries.ui.download.DownloadableFileSetDescriptionWithUrl;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the typings downloaded into the global types directory (node_modules/@types layout, shared
 * by all projects) a library of the project, so that declarations from them resolve.
 */
public class TypeScriptDefinitionFilesRootsProvider extends AdditionalLibraryRootsProvider implements JSSyntheticLibraryProvider {
  private static final Logger LOG = Logger.getInstance(TypeScriptDefinitionFilesRootsProvider.class);

  @NotNull
  @Override
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    // Scanned again on every call; nothing is cached between calls.
    List<VirtualFile> roots = getTypesRoots();
    // With no package directories the provider returns no library at all rather than an empty one.
    return roots.isEmpty() ? Collections.emptyList() : Collections.singletonList(SyntheticLibrary.newImmutableLibrary(roots));
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getRootsToWatch(@NotNull Project project) {
    // Null when there is no global types directory; nothing is watched then.
    VirtualFile directory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    return directory != null ? Collections.singletonList(directory) : Collections.emptyList();
  }

  /**
   * The directory of each downloaded typings package.
   */
  @NotNull
  private static List<VirtualFile> getTypesRoots() {
    VirtualFile directory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    // A directory that is invalid, for example deleted since it was looked up, counts as having no
    // typings.
    if (directory == null || !directory.isValid()) return Collections.emptyList();
    List<VirtualFile> result = new ArrayList<>();
    for (VirtualFile child : directory.getChildren()) {
      // Plain files and names starting with a dot are skipped, so a child ".cache" is ignored
      // while a directory "node" becomes a root.
      if (child.isDirectory() && !child.getName().startsWith(".")) result.add(child);
    }
    return result;
  }

  /**
   * Downloads a typings package into the global types directory and makes it a library.
   */
  public static final class LibraryCreator {
    /**
     * Only the static download method is used, so no instances are made.
     */
    private LibraryCreator() {
    }

    /**
     * Downloads the files of the description in the background; afterwards the roots of the project
     * change and the callback runs on the dispatch thread. A failure is shown to the user.
     */
    public static void downloadTypesLibrary(@NotNull Project project,
                                            @NotNull DownloadableFileSetDescriptionWithUrl description,
                                            @Nullable Component notificationAreaComponent,
                                            @Nullable Runnable onLibraryCreated) {
      String name = description.getName();
      // The third argument makes the task cancellable by the user.
      ProgressManager.getInstance().run(new Task.Backgroundable(project, "Downloading @types/" + name, true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          // Each package gets its own directory, named after the description, under the global
          // types path.
          File target = new File(TypeScriptDefinitionFilesDirectory.getGlobalTypesTargetPath(name));
          try {
            FileUtil.createDirectory(target);
            for (DownloadableFileDescription file : description.getFiles()) {
              // A cancel stops the loop before the next file; cancellation is not an IOException,
              // so the catch below does not handle it.
              indicator.checkCanceled();
              indicator.setText("Downloading " + file.getDefaultFileName());
              File destination = new File(target, file.getDefaultFileName());
              // Each file is saved under its default name in the package directory, and the
              // indicator shows the download progress.
              HttpRequests.request(file.getDownloadUrl()).connect(request -> request.saveToFile(destination, indicator));
            }
          }
          catch (IOException e) {
            LOG.info("Cannot download @types/" + name, e);
            // The task runs off the dispatch thread, so the dialog is shown later on the dispatch
            // thread.
            ApplicationManager.getApplication().invokeLater(
              () -> Messages.showErrorDialog(project, "Cannot download @types/" + name + ": " + e.getMessage(), "Download Failed"));
            // Returning here skips the refresh and the roots change, so a failed download never
            // triggers the callback.
            return;
          }
          // Without this refresh the virtual file system may not know the new directory, and
          // getChildren in getTypesRoots would not list it.
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target);
          ApplicationManager.getApplication().invokeLater(() -> {
            // The project may have been closed while the download was running.
            if (project.isDisposed()) return;
            // A roots change must run inside a write action; it makes the library providers be
            // asked again.
            WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(EmptyRunnable.getInstance(), false, true));
            if (onLibraryCreated != null) onLibraryCreated.run();
          });
        }
      });
    }
  }
}
