package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A linter reads its config files from the disk: while one of them has unsaved changes, linting waits until they
 * are saved, and the save is requested here.
 */
public class LinterUnsavedConfigFileManager {
  @NotNull private final Project myProject;
  @NotNull private final FileDocumentManager myDocumentManager;
  private final AtomicBoolean mySaveRequested = new AtomicBoolean();

  public LinterUnsavedConfigFileManager(@NotNull Project project, @NotNull FileDocumentManager documentManager) {
    myProject = project;
    myDocumentManager = documentManager;
  }

  /**
   * @return true if none of the config files has unsaved changes; otherwise they are saved soon and the linter is
   * to run again afterwards
   */
  public boolean requestSaveIfNeeded(@NotNull Collection<VirtualFile> configFiles) {
    List<Document> unsaved = new ArrayList<>();
    for (VirtualFile configFile : configFiles) {
      // Only a document that is already loaded can have unsaved changes; a file without a cached
      // document counts as saved.
      Document document = myDocumentManager.getCachedDocument(configFile);
      if (document != null && myDocumentManager.isDocumentUnsaved(document)) {
        unsaved.add(document);
      }
    }
    if (unsaved.isEmpty()) {
      return true;
    }
    // Only one save is queued at a time. Calls made while it is pending return false and queue
    // nothing more. After the restart their files are checked again.
    if (mySaveRequested.compareAndSet(false, true)) {
      ApplicationManager.getApplication().invokeLater(() -> {
        // The flag is cleared before saving, so a call made during the save can queue another one.
        mySaveRequested.set(false);
        if (myProject.isDisposed()) return;
        for (Document document : unsaved) {
          myDocumentManager.saveDocument(document);
        }
        // Restarting the analysis runs the linter again, now on the saved files.
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, ModalityState.NON_MODAL, myProject.getDisposed());
    }
    return false;
  }
}
