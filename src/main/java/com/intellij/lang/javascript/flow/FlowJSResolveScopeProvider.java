package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.resolve.JSResolveScopeProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolve scope of Flow files: the project and its libraries as for any JavaScript file, plus the
 * library definitions that come with Flow (the "flow" folder of the bundled compiler). Those are
 * indexed for every project but resolved only from Flow code, and there they take the place of the
 * bundled React typings, so Flow code sees React the way Flow describes it.
 * <p>
 * Any other file, or a Flow file when the Flow definitions are not there, gets null and is left to
 * the JavaScript provider.
 */
public class FlowJSResolveScopeProvider extends JSResolveScopeProvider {
  @Override
  @Nullable
  public GlobalSearchScope getResolveScope(@NotNull VirtualFile file, Project project) {
    // Null leaves the file to the JavaScript provider.
    if (!isFlowFile(file, project) || !hasFlowPredefinedLibrary()) return null;

    // A set, so a file that is both a required library file and a Flow definition is counted once.
    Set<VirtualFile> includedFiles = new HashSet<>(JSLibraryManager.getInstance(project).getRequiredLibraryFilesForResolve());
    includedFiles.addAll(JSCorePredefinedLibrariesProvider.getFlowJSPredefinedLibraryFiles());
    // The bundled JSX typings are excluded from the scope, so Flow's own React definitions are the
    // ones resolved.
    return getProjectAndLibrariesScope(file, project, includedFiles, JSCorePredefinedLibrariesProvider.getJSXPredefinedLibraryFiles());
  }

  /**
   * True when the file is Flow code and so resolves against Flow's own library definitions; then
   * the bundled React typings are out of its scope.
   */
  public static boolean useFlowPredefinedLibrary(@Nullable PsiFile file) {
    return file != null && DialectDetector.isFlow(file) && hasFlowPredefinedLibrary();
  }

  private static boolean hasFlowPredefinedLibrary() {
    // An empty list means the Flow definitions are not bundled.
    return !JSCorePredefinedLibrariesProvider.getFlowJSPredefinedLibraryFiles().isEmpty();
  }

  private static boolean isFlowFile(@NotNull VirtualFile file, @NotNull Project project) {
    JSLanguageDialect dialect = DialectDetector.getLanguageDialect(file, project);
    // Files of no JavaScript dialect give null and are not Flow.
    return dialect != null && dialect.getOptionHolder().isFlow;
  }

  @Override
  protected boolean isApplicablePredefinedLibraryFile(@NotNull VirtualFile predefinedLibraryFile) {
    // The JSX typings are never applicable, so they stay out even when other predefined files are
    // used.
    if (JSCorePredefinedLibrariesProvider.getJSXPredefinedLibraryFiles().contains(predefinedLibraryFile)) return false;
    FileType fileType = predefinedLibraryFile.getFileType();
    // Only JavaScript and TypeScript files of the predefined libraries take part.
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType) || TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType);
  }
}
