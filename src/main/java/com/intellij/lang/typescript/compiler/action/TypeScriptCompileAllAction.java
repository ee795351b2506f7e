package com.intellij.lang.typescript.compiler.action;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiles the whole project with the TypeScript services: every tsconfig.json of the project when the settings
 * let the configs decide, otherwise every TypeScript file of the content, one after another. The errors go to the
 * "TypeScript" tool window.
 */
public class TypeScriptCompileAllAction extends TypeScriptCompileActionBase {
  public TypeScriptCompileAllAction() {
    this("Compile All", "Compile all TypeScript files of the project", null);
  }

  public TypeScriptCompileAllAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    e.getPresentation().setEnabled(project != null && TypeScriptLanguageServiceUtil.isServiceEnabled(project));
  }

  @Nullable
  @Override
  protected Consumer<ProgressIndicator> getBackgroundProcess(@Nullable Project project, @Nullable DataContext dataContext) {
    if (project == null || !TypeScriptLanguageServiceUtil.checkProject(project)) {
      return null;
    }
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    // Configs are collected now, under a read action, and captured; the background task compiles
    // exactly this set even if configs change later.
    if (canUseOnlyConfigs(project, settings)) {
      Collection<VirtualFile> configs = ReadAction.compute(() -> getConfigsForProcessing(project));
      return indicator -> compileConfigs(project, indicator, configs);
    }
    VirtualFile[] files = getFiles(project, dataContext);
    // files may be null, in which case runCompile compiles nothing.
    return indicator -> runCompile(project, indicator, files);
  }

  /**
   * The projects are compiled by their tsconfig.json files, unless the old settings (the options and the main file
   * of the settings page) are in use or the project has no config.
   */
  protected boolean canUseOnlyConfigs(@NotNull Project project, TypeScriptCompilerSettings settings) {
    // Null settings count as not using the old settings.
    if (settings != null && settings.useDeprecatedSettings()) {
      return false;
    }
    // With no config in the content, compilation falls back to going file by file.
    return ReadAction.compute(() -> !getConfigsForProcessing(project).isEmpty());
  }

  /**
   * The tsconfig.json files of the content of the project; needs the read access.
   */
  @NotNull
  protected Collection<VirtualFile> getConfigsForProcessing(Project project) {
    // Reports an error when called outside a read action.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(project);
    List<VirtualFile> result = new ArrayList<>();
    for (VirtualFile config : TypeScriptConfigService.Provider.get(project).getConfigFiles()) {
      // Invalid configs and configs outside the content are dropped.
      if (config.isValid() && index.isInContent(config)) {
        result.add(config);
      }
    }
    return result;
  }

  /**
   * The files or directories to compile: the content roots of the project.
   */
  @Nullable
  protected VirtualFile[] getFiles(final Project project, DataContext dataContext) {
    return ProjectRootManager.getInstance(project).getContentRoots();
  }

  /**
   * Hands the TypeScript files of the content under the directories (and the files themselves) to the processor.
   */
  protected void iterateFilesForCompile(Project project,
                                        ProgressIndicator indicator,
                                        final Processor<VirtualFile> fileFoundProcessor,
                                        @Nullable VirtualFile[] files) {
    if (project == null || files == null) return;
    ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(project);
    for (VirtualFile file : files) {
      indicator.checkCanceled();
      // Each root is walked in its own read action, so the lock is let go between roots and
      // cancellation is checked between them. When the processor returns false, the walk of that
      // root stops, and the check below stops all remaining roots.
      boolean proceed = ReadAction.compute(() -> index.iterateContentUnderDirectory(file, virtualFile -> {
        if (!virtualFile.isDirectory() && TypeScriptCompilerSettings.acceptFileType(virtualFile.getFileType())) {
          return fileFoundProcessor.process(virtualFile);
        }
        return true;
      }));
      if (!proceed) {
        return;
      }
    }
  }

  /**
   * Compiles the TypeScript files among and under the given ones file by file, each with the service that takes
   * it; a file another compilation has already written out (e.g. into one output file) is not compiled again.
   */
  protected void runCompile(@NotNull Project project, @NotNull ProgressIndicator indicator, @Nullable VirtualFile[] files) {
    Set<VirtualFile> toCompile = new LinkedHashSet<>();
    iterateFilesForCompile(project, indicator, file -> {
      // Definition files are skipped. Using a linked set means a file reached from two given
      // roots, e.g. nested content roots, is compiled once, in the order it was found.
      if (!TypeScriptUtil.isDefinitionFile(file.getPath())) {
        toCompile.add(file);
      }
      return true;
    }, files);

    // Files are grouped per service in first-seen order; files that no service takes are dropped
    // without notice.
    Map<TypeScriptCompilerService, List<VirtualFile>> byService = new LinkedHashMap<>();
    for (VirtualFile file : toCompile) {
      TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(project, file);
      if (service != null) {
        byService.computeIfAbsent(service, s -> new ArrayList<>()).add(file);
      }
    }

    // A linked set drops an error that is reported twice and keeps the rest in order.
    Collection<JSAnnotationError> errors = new LinkedHashSet<>();
    Set<String> compiledFiles = new HashSet<>();
    for (Map.Entry<TypeScriptCompilerService, List<VirtualFile>> entry : byService.entrySet()) {
      TypeScriptCompilerService service = entry.getKey();
      runBeforeStartingCompile(project, indicator, service);
      List<VirtualFile> serviceFiles = entry.getValue();
      for (int i = 0; i < serviceFiles.size(); i++) {
        VirtualFile file = serviceFiles.get(i);
        // compileFile records the paths it has written out in system-independent form, so the
        // lookup has to use that same form.
        if (compiledFiles.contains(FileUtil.toSystemIndependentName(file.getPath()))) continue;
        // The fraction starts again from zero for each service; e.g. the third of four files shows
        // 0.5.
        indicator.setFraction((double)i / serviceFiles.size());
        indicator.setText2(file.getPath());
        compileFile(file, indicator, service, errors, compiledFiles);
      }
    }
    logErrors(project, errors);
  }

  private void compileConfigs(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull Collection<VirtualFile> configs) {
    Collection<JSAnnotationError> errors = new LinkedHashSet<>();
    // An identity set, so each service instance is prepared and cleaned once, whatever its equals
    // says.
    Set<TypeScriptCompilerService> prepared = Collections.newSetFromMap(new IdentityHashMap<>());
    for (VirtualFile config : configs) {
      indicator.checkCanceled();
      // A config may have been deleted since it was collected.
      if (!config.isValid()) continue;
      TypeScriptCompilerService service = getServiceForConfig(project, config);
      if (service == null) continue;
      if (prepared.add(service)) {
        runBeforeStartingCompile(project, indicator, service);
        // Sent once per service, before its first config is compiled.
        service.sendCleanCommandToCompiler(new TypeScriptServiceCommandClean(null));
      }
      // A false result stops the remaining configs; the errors gathered so far are still logged.
      if (!compileConfig(indicator, service, config, errors)) {
        break;
      }
    }
    logErrors(project, errors);
  }
}
