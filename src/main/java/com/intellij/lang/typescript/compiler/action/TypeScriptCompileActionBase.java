/*
 * Base for TypeScript compile actions. actionPerformed hands off to runCompile on the event
 * thread, which commits and saves all documents, asks the subclass for a background job and runs
 * it. The job runs as a cancellable task, or synchronously in unit test mode. Subclasses build
 * that job from the helpers here, which update the compiler service and request file or config
 * compiles. The helpers wait up to TIMEOUT seconds for each answer, gather errors into a
 * caller-owned collection and post them to the tool window on the event thread.
 */
package com.intellij.lang.typescript.compiler.action;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class TypeScriptCompileActionBase extends AnAction {
  /**
   * Seconds to wait for each compile answer from the language service.
   */
  private static final int TIMEOUT = 60;

  TypeScriptCompileActionBase(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  protected void logErrors(@NotNull JSLanguageServiceToolWindowManager myToolWindowManager,
                           @NotNull Collection<? extends JSAnnotationError> errors) {
    // The errors are copied into an immutable list, so later changes to the caller's collection do
    // not reach the tool window.
    myToolWindowManager.logProjectErrors(ContainerUtil.immutableList(new ArrayList<>(errors)), true);
  }

  protected boolean compileFile(@NotNull VirtualFile file, @NotNull ProgressIndicator indicator,
                                @NotNull TypeScriptCompilerService compilerService,
                                @NotNull Collection<JSAnnotationError> allErrors,
                                @NotNull Collection<String> actualCompiledFiles) {
    indicator.checkCanceled();
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug("Action Compile: do compile for " + file.getName());
    }
    try {
      final Future<JSLanguageServiceResultContainer> compileAnswer = compilerService.compileFileAndGetErrors(file);
      // A null future means no answer is awaited; this still counts as success.
      if (compileAnswer != null) {
        JSLanguageServiceResultContainer container =
          compileAnswer.get(TIMEOUT, TimeUnit.SECONDS);

          processCompileFileResult(container, allErrors, actualCompiledFiles);
      }
      return true;
    } catch (Exception e) {
      // Any failure, including a timeout after TIMEOUT seconds, is logged and turned into false,
      // unless the indicator was cancelled, in which case checkCanceled throws
      // ProcessCanceledException instead.
      JSLanguageServiceQueue.LOGGER.info(e.getMessage(), e);
      indicator.checkCanceled();
    }
    return false;
  }


  protected void processCompileFileResult(@Nullable JSLanguageServiceResultContainer container, @NotNull Collection<JSAnnotationError> allErrors, @NotNull Collection<String> actualCompiledFiles) {
    if (container != null) {
      allErrors.addAll(container.getAnnotationResults());

      List<String> processedFiles = container.getProcessedFiles();
      if (processedFiles != null) {
        for (String processedFile : processedFiles) {
          if (!StringUtil.isEmpty(processedFile)) {
            actualCompiledFiles.add(FileUtil.toSystemIndependentName(processedFile));
          }
        }
      }
    }
  }

  protected boolean compileConfig(ProgressIndicator indicator, TypeScriptCompilerService languageCompilerService, VirtualFile configVFile, Collection<JSAnnotationError> annotationErrors) {

    indicator.checkCanceled();
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug("Action Compile: do compile for " + configVFile.getName());
    }

    try {
      indicator.setText2(JSBundle.message("typescript.compiler.action.compile.all.compile.config", configVFile.getPath()));
      final Future<JSLanguageServiceResultContainer> compileAnswer = languageCompilerService.compileConfigProjectAndGetErrors(configVFile);
      if (compileAnswer != null) {

        JSLanguageServiceResultContainer container =
          compileAnswer.get(TIMEOUT, TimeUnit.SECONDS);


        processCompileConfigResult(container, annotationErrors);
      }
      return true;

    } catch (Exception e) {
      JSLanguageServiceQueue.LOGGER.info(e.getMessage(), e);
      // Unlike compileFile, a failed config compile cancels the indicator, so the next
      // checkCanceled in the running job throws.
      indicator.cancel();
    }
    return false;
  }

  protected void processCompileConfigResult(@Nullable JSLanguageServiceResultContainer container, @NotNull Collection<JSAnnotationError> allErrors) {
    if (container != null) {
      allErrors.addAll(container.getAnnotationResults());
    }
  }

  protected void logErrors(Project project, Collection<? extends JSAnnotationError> annotationErrors) {
    final JSLanguageServiceToolWindowManager myToolWindowManager = TypeScriptToolWindowProvider.getToolWindow(project);
    if (myToolWindowManager != null) {
      // Logging is posted to the event thread and dropped if the project is disposed first; init
      // runs before the errors are logged.
      ApplicationManager.getApplication().invokeLater(() -> {
        myToolWindowManager.init();

        logErrors(myToolWindowManager, annotationErrors);
      }, project.getDisposed());

    }
  }

  @Override
  public final synchronized void actionPerformed(@NotNull final AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) return;

    runCompile(project, e.getDataContext());
  }

  public final void runCompile(@NotNull final Project project, @Nullable final DataContext dataContext) {
    // Must be called on the event thread. Documents are committed and then saved, so unsaved
    // editor changes are written before the job is built.
    ApplicationManager.getApplication().assertIsDispatchThread();
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    FileDocumentManager.getInstance().saveAllDocuments();

    Consumer<ProgressIndicator> process = getBackgroundProcess(project, dataContext);
    // Subclasses return null when there is nothing to compile, and then no task is started.
    if (process == null) return;

    runBackgroundTask(project, process);
  }

  private void runBackgroundTask(@NotNull final Project project, final Consumer<? super ProgressIndicator> process) {
    // In unit test mode the job runs synchronously on the calling thread, with the current
    // indicator or an EmptyProgressIndicator, and release is not called.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
      process.consume(progressIndicator == null ? new EmptyProgressIndicator() : progressIndicator);
    }
    else {
      ProgressManager.getInstance().run(new Task.Backgroundable(project, "Compiling TypeScript Files", true) {
        @Override
        public void run(@NotNull final ProgressIndicator indicator) {
          // A ProcessCanceledException from the job is swallowed, so cancelling ends the task
          // without an error.
          try {
            indicator.checkCanceled();
            process.consume(indicator);
          }
          catch (ProcessCanceledException ignore) {
          }
          finally {
            // release runs whether the job finished, was cancelled or threw.
            TypeScriptCompileActionBase.this.release();
          }
        }
      });
    }
  }


  /**
   * Hook called after a background compile ends; empty here.
   */
  protected void release() {
  }

  @Nullable
  protected abstract Consumer<ProgressIndicator> getBackgroundProcess(@Nullable Project project, @Nullable DataContext dataContext);

  protected void updateServerFiles(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull TypeScriptCompilerService languageCompilerService) {
    // The update context is built under a read action using the service's file filter, then sent
    // to the service outside it, with cancellation checks on both sides of the update.
    JSLanguageServiceUpdateContext updateContext = ReadAction
      .compute(() -> JSHighlightingInfoBuilder.createUpdateContext(project, languageCompilerService.getAcceptableFilesFilter()));
    indicator.checkCanceled();
    languageCompilerService.update(updateContext);
    indicator.checkCanceled();
  }

  protected void runBeforeStartingCompile(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull TypeScriptCompilerService languageCompilerService) {
    updateServerFiles(project, indicator, languageCompilerService);
    // Order: files are pushed to the service first, then its compile queue is flushed, both before
    // any compile request.
    languageCompilerService.flushCompileQueue();
  }

  @Nullable
  protected TypeScriptCompilerService getServiceForConfig(@NotNull Project project, @NotNull final VirtualFile configFile) {
    // A Ref carries the service out of the read-action lambda; the result may be null, so callers
    // stop when no service is found.
    Ref<TypeScriptCompilerService> result = Ref.create();

    ReadAction.run(() -> {
      TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(project, configFile, false);
      result.set(service);
    });
    return result.get();
  }
}
