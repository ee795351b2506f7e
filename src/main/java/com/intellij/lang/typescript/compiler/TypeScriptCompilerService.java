/*
 * Defines the abstract base for project TypeScript language services, plus static helpers that
 * find and drive them. Each static lookup walks JSLanguageServiceProvider's list for the project
 * and keeps only TypeScriptCompilerService instances. Per-file lookup returns the first of these
 * that accepts and enables the file. Bulk operations (restart, clean, VFS changes) either fan out
 * through processForServices or group files by their chosen service before calling the abstract
 * per-service hooks. Restarting must run on the dispatch thread, and VFS processing requires read
 * access.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptCompilerService extends JSLanguageServiceBase implements JSLanguageService, TypeScriptService {

  public TypeScriptCompilerService(@NotNull Project project) {
    // Public constructor fixes the console id to "Console"; subclasses needing another console use
    // the protected overload.
    this(project, "Console");
  }

  protected TypeScriptCompilerService(@NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
  }

  public abstract void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean command);

  @Nullable
  public abstract Future<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile virtualFile);

  @Nullable
  public abstract Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull VirtualFile tsConfigFile);

  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull TypeScriptConfig config) {
    return compileConfigProjectAndGetErrors(config.getConfigFile());
  }

  protected abstract void processVfsChangesForFiles(@NotNull Collection<VirtualFile> files);

  @Nullable
  public abstract Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull VirtualFile file,
                                                                                  @NotNull PsiFile psiFile,
                                                                                  @NotNull Document editorDocument, int offset);

  @Nullable
  public abstract Future<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile currentFile,
                                                                                 @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> entries,
                                                                                 @NotNull Document document, int offset);

  @Nullable
  public abstract Future<Boolean> update(final JSLanguageServiceUpdateContext context);

  public abstract boolean isServiceEnabled(@NotNull VirtualFile file);

  @NotNull
  public static TypeScriptCompilerService getDefaultService(@NotNull Project project) {
    // Fetches the TypeScriptServerServiceImpl instance directly, without the per-file selection
    // that getServiceForFile performs.
    return ServiceManager.getService(project, TypeScriptServerServiceImpl.class);
  }

  public static TypeScriptCompilerService getServiceForFile(@NotNull Project project, VirtualFile file) {
    // This overload always applies the isAcceptable check.
    return getServiceForFile(project, file, true);
  }

  @Nullable
  public static TypeScriptCompilerService getServiceForFile(@NotNull Project project, VirtualFile file, boolean checkAcceptable) {

    // Files of the predefined JS libraries never get a service, and this check is done before any
    // read action is taken.
    if (JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(file)) {
      return null;
    }
    // The provider's list order decides the winner: the first TypeScript service passing both
    // checks is returned, and null if none does.
    return ReadAction.compute(() -> {
      final List<JSLanguageService> services = JSLanguageServiceProvider.getLanguageServices(project);
      for (JSLanguageService service : services) {
        if (!(service instanceof TypeScriptCompilerService)) continue;
        // With checkAcceptable false, isAcceptable is skipped and only isServiceEnabled filters.
        if (checkAcceptable && !service.isAcceptable(file)) {
          continue;
        }
        if (!((TypeScriptCompilerService)service).isServiceEnabled(file)) {
          continue;
        }
        return (TypeScriptCompilerService)service;
      }
      return null;
    });
  }

  public static void restartServices(@NotNull Project project) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Delegates with recreateToolWindow set to true.
    restartServices(project, true);
  }

  public static void restartServices(@NotNull final Project project, final boolean recreateToolWindow) {
    // Asserted again because this overload can be called directly.
    ApplicationManager.getApplication().assertIsDispatchThread();
    processForServices(project, service -> {
      // Services not yet created are skipped, so only already-started ones are terminated.
      if (service.isServiceCreated()) {
        service.terminateStartedProcess(recreateToolWindow);
      }
    });
  }

  /**
   * Unlike restartServices, this makes no thread assertion, and it only reaches services that are
   * already created.
   */
  public static void sendCleanCommand(final Project project, final TypeScriptServiceCommandClean command) {
    processForServices(project, service -> {
      if (service.isServiceCreated()) {
        service.sendCleanCommandToCompiler(command);
      }
    });
  }

  public static void processVfsChangesForFiles(@NotNull Project project, @NotNull List<? extends VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // A disposed project or an empty list does nothing.
    if (project.isDisposed() || files.isEmpty()) {
      return;
    }

    // Groups files by their chosen service so each service gets one batch call; for example, a.ts
    // and b.ts mapping to S1 and c.ts to S2 yield S1 with [a.ts, b.ts] and S2 with [c.ts].
    final MultiMap<TypeScriptCompilerService, VirtualFile> multiMap = MultiMap.create();
    for (VirtualFile file : files) {
      // Invalid files are skipped, and files with no service (predefined library files, or no
      // service accepting and enabling them) are dropped.
      if (!file.isValid()) continue;
      TypeScriptCompilerService service = getServiceForFile(project, file);
      if (service == null) {
        continue;
      }
      multiMap.putValue(service, file);
    }

    for (Map.Entry<TypeScriptCompilerService, Collection<VirtualFile>> entry : multiMap.entrySet()) {
      final Collection<VirtualFile> toProcess = entry.getValue();
      final TypeScriptCompilerService service = entry.getKey();
      // Calls the abstract instance hook taking a Collection, not this static List overload.
      service.processVfsChangesForFiles(toProcess);
    }
  }

  public abstract void flushCompileQueue();

  public static void processForServices(@NotNull Project project, Consumer<? super TypeScriptCompilerService> consumer) {
    // For a disposed project the consumer is never called.
    if (project.isDisposed()) return;
    final List<JSLanguageService> services = JSLanguageServiceProvider.getLanguageServices(project);
    services.forEach(el -> {
      if (el instanceof TypeScriptCompilerService) {
        consumer.consume(((TypeScriptCompilerService)el));
      }
    });
  }

  /**
   * Unlike processForServices, this does not check disposal; the result keeps the provider's
   * order.
   */
  public static List<TypeScriptCompilerService> getAll(@NotNull Project project) {
    List<JSLanguageService> services = JSLanguageServiceProvider.getLanguageServices(project);
    return services.stream().filter(el -> el instanceof TypeScriptCompilerService).map(el -> (TypeScriptCompilerService)el)
                   .collect(Collectors.toList());
  }

  public static void initToolWindow(Project project) {
    // Nothing happens in unit test mode or when the project check fails.
    if (!TypeScriptLanguageServiceUtil.checkProject(project) || ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    JSLanguageServiceToolWindowManager toolWindow = TypeScriptToolWindowProvider.getToolWindow(project);
    if (toolWindow == null) return;

    // The predicate runs when lazyInit evaluates it, so the project check and the
    // useServiceForProjectsWithoutConfig setting are re-read at that time, not now.
    toolWindow.lazyInit(el -> TypeScriptLanguageServiceUtil.checkProject(project) && TypeScriptCompilerSettings.getSettings(project)
                                                                                                              .useServiceForProjectsWithoutConfig());
  }
}
