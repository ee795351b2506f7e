/*
 * Computes the resolve scope for TypeScript files and for scratch files whose language is
 * TypeScript, and returns null for any other file. A file that is one of the known TypeScript
 * library files resolves only against the predefined libraries the library service reports for it.
 * Any other qualifying file gets the project and libraries scope, taking in the library files
 * JSLibraryManager requires and leaving out the JavaScript core predefined library files, and then
 * narrowed by file type through the library service. The protected methods isApplicable and
 * restrictByFileType let a subclass change which files qualify and how the scope is narrowed.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.resolve.JSResolveScopeProvider;
import com.intellij.lang.javascript.scratch.JSScratchFileInfoProvider;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveScopeProvider extends JSResolveScopeProvider {
  @Override
  @Nullable public GlobalSearchScope getResolveScope(@NotNull VirtualFile file, Project project) {
    FileType fileType = file.getFileType();
    // A file qualifies either through isApplicable or by being a scratch file tied to the
    // TypeScript language; any other file gets no scope from this provider.
    if (!isApplicable(file) && !isTypeScriptScratchFile(file, project, fileType)) {
      return null;
    }

    final TypeScriptLibraryProvider libraryService = TypeScriptLibraryProvider.getService(project);
    Set<VirtualFile> allLibraries = TypeScriptLibraryProvider.getAllLibraries(project);
    // Library files resolve only against their predefined libraries, so their scope never includes
    // project sources.
    if (allLibraries.contains(file)) {
      return GlobalSearchScope.filesScope(project, libraryService.getPredefinedLibraries(file));
    }

    GlobalSearchScope moduleAndLibraryScope = getModuleAndDefaultLibraryScope(file, project);
    return restrictByFileType(file, libraryService, moduleAndLibraryScope);
  }

  protected GlobalSearchScope restrictByFileType(@NotNull VirtualFile file,
                                                 @NotNull TypeScriptLibraryProvider libraryService,
                                                 @NotNull GlobalSearchScope moduleAndLibraryScope) {
    return libraryService.getFileTypeRestrictedScope(moduleAndLibraryScope, file);
  }

  @NotNull
  private GlobalSearchScope getModuleAndDefaultLibraryScope(@NotNull VirtualFile file, @NotNull Project project) {
    // Both sets go to getProjectAndLibrariesScope, which takes the first as files to add and the
    // second as files to leave out.
    Set<VirtualFile> includedFiles = JSLibraryManager.getInstance(project).getRequiredLibraryFilesForResolve();
    Set<VirtualFile> excludedFiles = JSCorePredefinedLibrariesProvider.getJavaScriptPredefinedLibraryFiles();
    return getProjectAndLibrariesScope(file, project, includedFiles, excludedFiles);
  }

  private static boolean isTypeScriptScratchFile(@NotNull VirtualFile file, @NotNull Project project, @NotNull FileType fileType) {
    // Only language file types reach the scratch check, since it needs the type as a language file
    // type.
    return fileType instanceof LanguageFileType &&
           JSScratchFileInfoProvider.Provider.isScratchForLanguage(project, file, fileType, JavaScriptSupportLoader.TYPESCRIPT);
  }

  protected boolean isApplicable(@NotNull VirtualFile file) {
    return TypeScriptUtil.isTypeScriptFile(file);
  }

  @Override
  protected boolean isApplicablePredefinedLibraryFile(@NotNull VirtualFile predefinedLibraryFile) {
    // Predefined library files use the same test as ordinary files, so overriding isApplicable
    // changes both.
    return isApplicable(predefinedLibraryFile);
  }
}
