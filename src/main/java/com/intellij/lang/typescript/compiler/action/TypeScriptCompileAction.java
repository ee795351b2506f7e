/*
 * Compiles TypeScript from an IDE action. When the editor's file has a TypeScript extension other
 * than .d.ts and a config covers it, the whole config project is compiled; otherwise the inherited
 * compile path runs. The config job parses the config in smart mode and finds its compiler
 * service. It then refreshes the service's files, flushes its queue, sends a clean command,
 * compiles the config and logs the collected errors. Files for compiling come from the editor
 * first and from the selected files second.
 */
package com.intellij.lang.typescript.compiler.action;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.Processor;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileAction extends TypeScriptCompileAllAction {


  public TypeScriptCompileAction() {
    super(JSBundle.message("typescript.compiler.action.compile.simple"),
          JSBundle.message("typescript.compiler.action.compile.description"),
          JavaScriptLanguageIcons.Typescript.CompileTypeScript);
  }

  public TypeScriptCompileAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Nullable
  private static VirtualFile getCurrentFile(DataContext dataContext) {
    // Returns a file only when an editor is in the context; with no editor this gives null, so
    // getFilesFromContext falls back to the selected files array.
    if (dataContext == null) return null;

    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor != null) {
      final PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
      return psiFile != null ? psiFile.getVirtualFile() : null;
    }
    return null;
  }

  @Nullable
  @Override
  protected Consumer<ProgressIndicator> getBackgroundProcess(@Nullable final Project project, @Nullable DataContext dataContext) {
    // Returning null tells runCompile to start no background task.
    if (project == null) return null;

    // A config found here wins over the plain compile; getConfigFile gives null in dumb mode, so
    // during indexing the inherited path is used.
    final VirtualFile config = getConfigFile(dataContext);
    if (config != null) {
      return compileForConfig(project, config);
    }

    return compileWithoutConfig(project, dataContext);
  }

  @Nullable
  @SuppressWarnings("deprecation")
  protected Consumer<ProgressIndicator> compileWithoutConfig(@NotNull Project project, @Nullable DataContext dataContext) {
    return super.getBackgroundProcess(project, dataContext);
  }

  @NotNull
  private Consumer<ProgressIndicator> compileForConfig(@NotNull final Project project, final VirtualFile configVFile) {
    return indicator -> {
      // Parsing runs inside a read action once indexing has finished.
      TypeScriptConfig config = DumbService.getInstance(project).runReadActionInSmartMode((Computable<TypeScriptConfig>)() ->
        TypeScriptConfigService.Provider.parseConfigFile(project, configVFile));

      if (config == null) return;
      final TypeScriptCompilerService languageCompilerService = getServiceForConfig(project, configVFile);
      if (languageCompilerService == null) return;

      // A LinkedHashSet drops duplicate errors while keeping the order in which they were added.
      Collection<JSAnnotationError> annotationErrors = new LinkedHashSet<>();
      runBeforeStartingCompile(project, indicator, languageCompilerService);

      // The clean command, keyed by the config's id, goes out after the service is updated and
      // before the compile request.
      TypeScriptServiceCommandClean serviceCommandClean = new TypeScriptServiceCommandClean(TypeScriptCompilerConfigUtil.getConfigIdByConfig(config));
      languageCompilerService.sendCleanCommandToCompiler(serviceCommandClean);

      compileConfig(indicator, languageCompilerService, configVFile, annotationErrors);

      logErrors(project, annotationErrors);
    };
  }

  @Override
  protected void iterateFilesForCompile(Project project,
                                        ProgressIndicator indicator,
                                        final Processor<VirtualFile> fileFoundProcessor,
                                        @Nullable VirtualFile[] files) {
    if (project == null) return;
    if (files == null) return;

    for (VirtualFile file : files) {
      // Directories are walked through the project index, and only non-directory content files
      // whose type the compiler settings accept reach the processor. A false from the processor
      // ends only that directory's walk and the loop moves on, while a false for a plain file ends
      // the whole loop.
      if (file.isDirectory()) {
        final ProjectFileIndex projectFileIndex = ProjectFileIndex.SERVICE.getInstance(project);
        projectFileIndex.iterateContentUnderDirectory(file, virtualFile -> {
          if (!virtualFile.isDirectory()
              && TypeScriptCompilerSettings.acceptFileType(virtualFile.getFileType())
            ) {
            return fileFoundProcessor.process(virtualFile);
          }
          return true;
        });
      }
      else {
        if (!fileFoundProcessor.process(file)) {
          return;
        }
      }
    }
  }


  @Nullable
  protected VirtualFile[] getFiles(final Project project, DataContext dataContext) {
    // The project argument is not used; files come only from the data context.
    return getFilesFromContext(dataContext);
  }

  @Nullable
  protected VirtualFile[] getFilesFromContext(final DataContext dataContext) {
    final VirtualFile file = getCurrentFile(dataContext);
    // The editor's file takes precedence: with a.ts open in an editor the result is a one-element
    // array holding a.ts.
    if (file != null) return new VirtualFile[]{file};

    return CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
  }

  @Nullable
  public static VirtualFile getTypeScriptConfigVirtualFile(@Nullable final DataContext dataContext) {
    if (dataContext == null) return null;
    final VirtualFile virtualFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE);

    if (virtualFile == null) return null;

    // Only a file named exactly tsconfig.json qualifies; tsconfig.app.json gives null.
    return "tsconfig.json".equals(virtualFile.getName()) ? virtualFile : null;
  }

  @Nullable
  protected VirtualFile getConfigFile(@Nullable final DataContext context) {
    if (context == null) return null;
    Project project = context.getData(CommonDataKeys.PROJECT);
    // In dumb mode this returns null instead of looking up a config, which sends
    // getBackgroundProcess to the plain compile path.
    if (project == null || project.isDisposed() || DumbService.isDumb(project)) return null;

    final VirtualFile contextFile = getCurrentFile(context);
    if (contextFile == null) return null;

    final CharSequence nameSequence = contextFile.getNameSequence();
    String ext = JSFileReference.findExtension(nameSequence, TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    // Only editor files whose name ends in one of TypeScriptUtil.TYPESCRIPT_EXTENSIONS are
    // considered; when the extension found is .d.ts the result is null, while app.ts goes on to
    // the config lookup.
    if (ext == null || ".d.ts".equals(ext)) {
      return null;
    }
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(project, contextFile);
    return config == null ? null : config.getConfigFile();
  }
}
