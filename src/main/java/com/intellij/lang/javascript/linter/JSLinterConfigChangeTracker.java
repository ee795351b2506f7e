/*
 * Watches file-system events and in-editor text edits across the whole application, and restarts
 * the project's code analysis when a matching file changes and the subclass says the change
 * matters. Both listeners send every reported file to onChange, which applies the file filter (by
 * default an exact file-type match) and then the abstract isAnalyzerRestartNeeded hook.
 * startIfNeeded registers the listeners at most once per tracker. Registration is deferred to the
 * application's event thread, and the project is the parent disposable, so the listeners are
 * removed when the project is disposed.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public abstract class JSLinterConfigChangeTracker {

  /**
   * Switches from false to true once and is never reset, so later startIfNeeded calls do nothing,
   * even if the project was disposed before the deferred registration ran.
   */
  private final AtomicBoolean myTracking = new AtomicBoolean(false);
  private final Project myProject;
  private final Condition<? super VirtualFile> myFileFilter;

  public JSLinterConfigChangeTracker(@NotNull Project project, @NotNull FileType fileType) {
    // The file type is compared by identity, so only files whose type is exactly this instance
    // pass the filter.
    this(project, file -> file.getFileType() == fileType);
  }

  public JSLinterConfigChangeTracker(@NotNull Project project, @NotNull Condition<? super VirtualFile> fileFilter) {
    myProject = project;
    myFileFilter = fileFilter;
  }

  public void startIfNeeded() {
    // compareAndSet lets only one caller schedule the registration, even when several threads call
    // at the same time.
    if (myTracking.compareAndSet(false, true)) {
      ApplicationManager.getApplication().invokeLater(() -> {
        // The project may be disposed between scheduling and running, and registering with a
        // disposed parent would be wrong, so that case is skipped.
        if (!myProject.isDisposed()) {
          VirtualFileManager.getInstance().addVirtualFileListener(new JSLinterConfigFileVfsListener(), myProject);
          final EditorEventMulticaster multicaster = EditorFactory.getInstance().getEventMulticaster();
          multicaster.addDocumentListener(new JSLinterConfigFileDocumentListener(), myProject);
        }
      });
    }
  }

  private class JSLinterConfigFileDocumentListener implements DocumentListener {
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
      final VirtualFile file = FileDocumentManager.getInstance().getFile(event.getDocument());
      // Documents without a backing virtual file (for example in-memory ones) are ignored.
      if (file != null) {
        onChange(file);
      }
    }
  }

  private class JSLinterConfigFileVfsListener implements VirtualFileListener {
    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      onChange(event.getFile());
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
      onChange(event.getFile());
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      onChange(event.getFile());
    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
      // Both the copy and its source are reported, so if both pass the filter the analyzer can be
      // restarted twice for one copy.
      onChange(event.getFile());
      onChange(event.getOriginalFile());
    }
  }

  private void onChange(@NotNull VirtualFile file) {
    if (myFileFilter.value(file)) {
      // The disposed check comes before the hook so the subclass never receives a disposed
      // project.
      if (!myProject.isDisposed() && isAnalyzerRestartNeeded(myProject, file)) {
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    }
  }

  protected abstract boolean isAnalyzerRestartNeeded(@NotNull Project project, @NotNull VirtualFile file);
}
