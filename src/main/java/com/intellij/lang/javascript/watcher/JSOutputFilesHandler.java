/*
 * Collects JavaScript files produced by File Watcher runs into a project-level JavaScript library
 * named "Generated files". handleRefresh filters each run's outputs and hands them to one batching
 * updater per project, kept on the project under a key. After a short delay on the Swing thread,
 * the updater passes the whole queued batch to updateGeneratedLib, which creates or extends the
 * library in a write action, so a burst of runs leads to a single library change.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.config.OutputFilesHandler;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.util.Alarm;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class JSOutputFilesHandler implements OutputFilesHandler {

  private static final String GENERATED_FILES_LIB_NAME = "Generated files";
  private static final Key<DelayedMergingGeneratedFilesUpdater> DELAYED_MERGING_GENERATED_FILES_UPDATER_KEY =
    Key.create("DELAYED_MERGING_GENERATED_FILES_UPDATER");
  private static final Object LOCK = new Object();

  @Override
  public void handleRefresh(DataContext context, VirtualFile mainFile, TaskOptions options, List<VirtualFile> outputFiles) {
    final Project project = CommonDataKeys.PROJECT.getData(context);
    // Drops the watched source file itself and any output that is not of the JavaScript file type.
    outputFiles = ContainerUtil.filter(outputFiles, virtualFile -> !virtualFile.equals(mainFile) && virtualFile.getFileType() == JavaScriptFileType.INSTANCE);
    if (project != null && !outputFiles.isEmpty()) {
      // do not create/merge library right away
      DelayedMergingGeneratedFilesUpdater updater = DELAYED_MERGING_GENERATED_FILES_UPDATER_KEY.get(project);
      // Double-checked creation: the read is repeated under LOCK, which all projects share, so two
      // concurrent refreshes for one project cannot install two updaters.
      if (updater == null) {
        synchronized (LOCK) {
          updater = DELAYED_MERGING_GENERATED_FILES_UPDATER_KEY.get(project);
          if (updater == null) {
            updater = new DelayedMergingGeneratedFilesUpdater(project);
            DELAYED_MERGING_GENERATED_FILES_UPDATER_KEY.set(project, updater);
          }
        }
      }
      updater.update(outputFiles);
    }
  }

  /**
   * Creates the library from outputFiles when it is absent; otherwise rewrites it only if some
   * output is not yet among its source files, using the union of old and new while keeping compact
   * files and doc URLs. When every file is already present nothing is written.
   */
  public static void updateGeneratedLib(@NotNull final Project project, @NotNull final List<? extends VirtualFile> outputFiles) {
    final JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);

    final ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(GENERATED_FILES_LIB_NAME);
    if (libraryModel == null) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        libraryManager.createLibrary(GENERATED_FILES_LIB_NAME, VfsUtilCore.toVirtualFileArray(outputFiles),
                                     VirtualFile.EMPTY_ARRAY, ArrayUtilRt.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.PROJECT, false);
        libraryManager.commitChanges();
      });
    }
    else if (!libraryModel.getSourceFiles().containsAll(outputFiles)) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        Set<VirtualFile> sourceFiles = new THashSet<>(libraryModel.getSourceFiles());
        sourceFiles.addAll(outputFiles);

        final Set<VirtualFile> compactFiles = libraryModel.getCompactFiles();
        final Set<String> docUrls = libraryModel.getDocUrls();

        libraryManager.updateLibrary(GENERATED_FILES_LIB_NAME, GENERATED_FILES_LIB_NAME, sourceFiles.toArray(VirtualFile.EMPTY_ARRAY),
                                     compactFiles.toArray(VirtualFile.EMPTY_ARRAY), ArrayUtilRt.toStringArray(docUrls));
        libraryManager.commitChanges();
      });
    }
  }

  /**
   * Merges bursts of updates: only the first update after a flush schedules work, and a firing
   * that sees newer updates waits again, at most three more times.
   */
  private static class DelayedMergingGeneratedFilesUpdater {
    private static final int DELAY_MILLIS = 500;

    private final Project myProject;
    private final BlockingQueue<VirtualFile> myQueue;
    private final Alarm myAlarm;
    private final AtomicInteger myPendingUpdates;

    DelayedMergingGeneratedFilesUpdater(@NotNull Project project) {
      myQueue = new LinkedBlockingQueue<>();
      myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
      myPendingUpdates = new AtomicInteger(0);
      myProject = project;
    }

    public void update(@NotNull final List<VirtualFile> outputFiles) {
      // An empty list returns without bumping the counter, so it never schedules a flush.
      if (outputFiles.isEmpty()) return;

      myQueue.addAll(outputFiles);
      int numPendingUpdates = myPendingUpdates.incrementAndGet();
      // Only the step from zero to one pending update starts the timer; later calls just enqueue
      // files and raise the count.
      if (numPendingUpdates == 1) {
        reschedule(numPendingUpdates, 3);
      }
    }

    private void reschedule(int numPendingUpdates, int reschedulingRestCount) {
      // Keeps at most one pending request on the alarm.
      myAlarm.cancelAllRequests();
      myAlarm.addRequest(() -> {
        if (myProject.isDisposed()) {
          return;
        }

        int currentPendingUpdates = myPendingUpdates.get();
        // Worked case: updates at 0, 100 and 200 ms give a count of 3; the 500 ms firing sees 1 <
        // 3 and waits again with rest 2; if nothing arrives by 1000 ms it flushes. Starting from a
        // rest count of 3, the flush comes at most 2000 ms after the first update.
        if (numPendingUpdates < currentPendingUpdates && reschedulingRestCount > 0) {
          reschedule(currentPendingUpdates, reschedulingRestCount - 1);
        }
        else {
          // The count is cleared before draining, so an update arriving afterwards starts a new
          // timer.
          myPendingUpdates.set(0);

          // Drains only as many files as are queued at this moment.
          int elementCount = myQueue.size();
          if (elementCount == 0) {
            return;
          }
          final List<VirtualFile> filteredOutputFiles = new ArrayList<>(elementCount);
          myQueue.drainTo(filteredOutputFiles, elementCount);

          updateGeneratedLib(myProject, filteredOutputFiles);
        }
      }, DELAY_MILLIS, ModalityState.NON_MODAL);
    }
  }
}
