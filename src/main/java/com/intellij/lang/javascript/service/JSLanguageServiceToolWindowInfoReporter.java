/*
 * Turns service reports into tool window updates. Each method queues its work on the UI thread
 * through one helper that drops the task once the project is disposed, and only logError also
 * writes to the IDE log. Errors of a file reach the tool window only while that file is selected
 * in an editor.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Shows what a language service reports in its tool window: the errors of starting it, the command it runs, and
 * the errors of the file selected in the editor.
 */
public class JSLanguageServiceToolWindowInfoReporter implements JSLanguageServiceQueue.ServiceInfoReporter {
  @NotNull private final Project myProject;
  @NotNull private final String myServiceName;
  @NotNull private final JSLanguageServiceToolWindowManager myToolWindowManager;
  /**
   * Passed along with start errors only; the per-file errors always pass false.
   */
  private final boolean mySetActive;

  public JSLanguageServiceToolWindowInfoReporter(@NotNull Project project,
                                                 @NotNull String serviceName,
                                                 @NotNull JSLanguageServiceToolWindowManager toolWindowManager,
                                                 boolean setActive) {
    myProject = project;
    myServiceName = serviceName;
    myToolWindowManager = toolWindowManager;
    mySetActive = setActive;
  }

  @NotNull
  @Override
  public String getServiceName() {
    return myServiceName;
  }

  @Override
  public void logError(@NotNull String errorText) {
    JSLanguageServiceQueue.LOGGER.info(myServiceName + ": " + errorText);
    invokeLater(() -> myToolWindowManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(errorText), mySetActive));
  }

  @Override
  public void setProcess(@Nullable String processText) {
    invokeLater(() -> myToolWindowManager.setProgressText(processText));
  }

  @Override
  public void logCurrentErrors(@NotNull VirtualFile virtualFile, @NotNull List<JSAnnotationError> errors) {
    invokeLater(() -> {
      // The selection is read when the queued task runs, not when the errors arrive, so a file
      // deselected in between loses its errors.
      VirtualFile[] selectedFiles = FileEditorManager.getInstance(myProject).getSelectedFiles();
      for (VirtualFile selectedFile : selectedFiles) {
        if (selectedFile.equals(virtualFile)) {
          myToolWindowManager.logCurrentErrors(errors, false);
          // Return at the first match so the errors are logged at most once.
          return;
        }
      }
    });
  }

  private void invokeLater(@NotNull Runnable runnable) {
    // The expiry condition drops the task while it is still queued once the project is disposed;
    // the isDisposed check repeats the test when the task actually runs.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (!myProject.isDisposed()) {
        runnable.run();
      }
    }, myProject.getDisposed());
  }
}
